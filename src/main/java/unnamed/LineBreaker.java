/*
 * Breaks a sequence of widgets into positioned lines for an ItemLayout. layoutLines sends each
 * source widget to one of two methods: addMark for cursors, or addItem, which queues editable runs
 * in pendingItems and hands them and other widgets to placeItem. placeItem appends widgets to
 * items and advances usedWidth; advance and finishLine end a line when it overflows. finishLine
 * picks the break index cursor, sets each item's x and y, works out the line height, and records
 * cursor, y and height in the paragraph's cells, spans and marks. initStyle and the static setters
 * must configure the breaker first. Once a placement fails, accepting stays false and later
 * widgets are only appended.
 */
package unnamed;

import java.util.Vector;

public final class LineBreaker
{
   public int            tabWidth  = 15;
   public int            lineGap   = 5;
   /** Line height of the initial style. */
   private int           baseHeight;
   /**
    * Style given to initStyle; finishLine falls back to its kind whenever the current style's kind
    * is 0.
    */
   private OpcodeSimulator initialStyle;
   /**
    * getThumbOffset() on this object is the widest a single run may be placed, and its hyphenators
    * table supplies the Hyphenator used by breakAt.
    */
   final ListScroller      measurer;
   final PageFinder   justifier;
   /** Layout receiving the finished lines. */
   ItemLayout     paragraph;
   /**
    * Alias of paragraph.rows set by layoutLines: every placed widget, break element and cursor in
    * order, indexed by cursor, lastBreakIndex and pendingBreak.
    */
   Vector                items;
   /**
    * Alias of paragraph.columns holding the LinkEntry objects added by addMark; their anchor
    * offsets are indexes into items.
    */
   Vector                marks;
   /**
    * Style in effect now; changeStyle and a type 6 element replace it, and finishLine reads its
    * getKind() to choose the alignment.
    */
   private OpcodeSimulator currentStyle;
   /**
    * Horizontal position reached on the current line, starting at leftMargin plus the clamped
    * indent; it is compared with lineWidth to detect overflow.
    */
   private int           usedWidth      = 0;
   /** Vertical position of the current line. */
   private int           pendingWidth   = 0;
   /**
    * Height of the line being measured, raised by updateMetrics; finishLine sets it to
    * Integer.MIN_VALUE before each scan.
    */
   private int           maxItemWidth;
   /**
    * Largest ascent seen on the current line; Integer.MIN_VALUE marks "not yet measured".
    */
   private int           stretchBefore;
   /**
    * Largest descent seen on the current line; Integer.MIN_VALUE marks "not yet measured".
    */
   private int           stretchAfter;
   /**
    * Padding value of the item that last made the line taller than ascent plus descent; finishLine
    * switches on it to split the extra height.
    */
   private int           lastBreakType;
   /**
    * Set when items with differing metrics share a line; finishLine then calls scroll on every
    * item of the line with the final ascent and height.
    */
   private boolean       needsRecalc     = false;
   /** Item index where the current line starts. */
   private int           lastBreakIndex = 0;
   /**
    * Spaces placed on the current line; full justification spreads the free width over glueCount -
    * 1 gaps.
    */
   private int           glueCount      = 0;
   /** Item index at which the current line will be broken. */
   private int           cursor         = 0;
   /** Left edge of the content area. */
   private int           leftMargin;
   /** Vertical position of the first line. */
   private int           indent;
   /** Right edge of the content area. */
   private int           lineWidth;
   /** Lower limit for the lines. */
   private int           targetWidth;
   /** Set when lines may extend past targetWidth. */
   private boolean       overflowAllowed;
   /** Line spacing in eighths of baseHeight. */
   private int           nestingLevel;
   /** Set once an item other than a SizedElement has been added. */
   private boolean       hasNonBreaking  = false;
   /** Cleared once an item could not be placed; later items are only queued. */
   private boolean       accepting      = true;
   /**
    * Preferred break index, or -1 when none; when it is set, finishLine uses it in place of
    * cursor.
    */
   private int           pendingBreak  = -1;
   /** Last run may start with an opening punctuation; next run kept with it. */
   private boolean       afterOpenPunct;
   /**
    * Set when the latest run starts with a character that CharClass.isClosingName accepts; such a
    * run cancels the break before it.
    */
   private boolean       afterClosePunct;
   /**
    * Copied from afterOpenPunct when a run follows a zero-width space, so that the break before
    * the new run is withheld.
    */
   private boolean       keepWithNext;
   /** Set when the last space placed was zero-width. */
   private boolean       breakAllowed;
   // Break-point state between runs and zero-width spaces.
   private static final int IDEO_NONE         = 0;
   /**
    * IDEO_AFTER: a run was the last thing placed. IDEO_PENDING: a zero-width space followed that
    * run, so the next run may set pendingBreak.
    */
   private static final int IDEO_AFTER        = 1;
   private static final int IDEO_PENDING      = 2;
   private int     state = IDEO_NONE;
   /**
    * Consecutive editable runs not yet placed; they are measured together as one TextChain, so a
    * word spread over several runs is judged as a whole.
    */
   private Vector        pendingItems = new Vector();

   /**
    * Creates the helper objects bound to this breaker; initStyle and the static setters must run
    * before layoutLines, because finishLine reads initialStyle.
    */
   LineBreaker()
   {
      measurer = new ListScroller(this);
      justifier = new PageFinder(this);
      overflowAllowed = false;
   }

   /**
    * Clears the target and points items and marks at its rows and columns, then feeds the source
    * widgets in order. It stops at the first addItem that fails and returns false; a null source
    * list yields true and an empty layout.
    */
   final boolean layoutLines(ItemLayout source, ItemLayout target)
   {
      Vector src = source.getItems();
      int    count;
      paragraph = target;
      paragraph.clearAll();
      items = paragraph.rows;
      marks = paragraph.columns;
      accepting = true;
      pendingItems.removeAllElements();
      boolean result = true;

      if (src != null)
      {
         count = src.size();

         for (int i = 0; i < count && result; ++i)
         {
            Widget     item = (Widget) src.elementAt(i);
            // Scrollable widgets are taken as DocumentCursors and become marks rather than
            // content.
            if (item.isScrollable())
            {
               DocumentCursor cursorItem = (DocumentCursor) item;
               addMark(cursorItem.document, cursorItem.getSelectedIndex());
            }
            else
               result = addItem(item);
         }
      }

      return result;
   }

   /**
    * Sets both styles; baseHeight times nestingLevel / 8 becomes the gap that finishLine adds
    * below each line.
    */
   final void initStyle(OpcodeSimulator style)
   {
      initialStyle = style;
      currentStyle = style;
      baseHeight = style.getType().lineHeight();
   }

   /**
    * Moves the break index; with flag set it also becomes pendingBreak, which finishLine prefers.
    */
   private final void setCursor(int n, boolean flag)
   {
      cursor = n;
      
      if (flag)
         pendingBreak = n;
   }

   /**
    * Flushes pendingItems: the queued runs are placed whole when they fit the rest of the line,
    * otherwise breakAt tries to split them. The loop repeats because a successful split requeues
    * the remainder. E.g. lineWidth 400, usedWidth 300, limit 200 and a run 150 wide: it does not
    * fit, 100*100/200 = 50 > 25, so breakAt(100, false) looks for a hyphenation point.
    */
   final boolean breakPending()
   {
      TextChain   run;
      boolean         outcome = true;

      while (  pendingItems.size() > 0  )
      {
            run = new TextChain(pendingItems);
            boolean placed = false;

            if (  fitsWidth(run.getWidth())  )
            {
               outcome = placeItem(run);
               pendingItems.removeAllElements();
            }
            else
            {
               // A run wider than the single-run limit is force-split at that limit.
               if (  run.getWidth() > measurer.getThumbOffset()  )
               {
                  placed = breakAt(measurer.getThumbOffset(), true);
               }
               else if (  (lineWidth - usedWidth) * 100 / measurer.getThumbOffset() > 25  )
               {
                  placed = breakAt(lineWidth - usedWidth, false);
               }

               // No split was made, so the whole run is placed as one item, and placeItem wraps it
               // if needed. A split whose first part failed to place leaves a narrower remainder,
               // placed the same way, and its failure stands.
               if (  ! placed  )
               {
                  TextChain rest = new TextChain(pendingItems);
                  // The & operator makes placeItem run even when the widths differ.
                  outcome = rest.getWidth() == run.getWidth() & placeItem(rest);
                  pendingItems.removeAllElements();
               }
            }
      }

      return outcome;
   }

   /**
    * Succeeds when usedWidth plus the extra width stays at or below lineWidth; reaching lineWidth
    * exactly still fits.
    */
   private boolean fitsWidth(int additional)
   {
      boolean outcome = true;

      if (  (usedWidth + additional) > lineWidth  )
      {
         outcome = false;
      }

      return outcome;
   }

   /**
    * Editable runs are queued and placed only when the queue outgrows the line and the vertical
    * space, or is taller than what is left below. Other widgets first flush the queue through
    * breakPending and are appended unplaced if that fails.
    */
   final boolean addItem(Widget a)
   {
      boolean outcome = true;

      if (  ! accepting  )
      {
         items.addElement(a);
         outcome = false;
      }
      else
      {
         if (  ! a.canFocus()  )
         {
            hasNonBreaking = true;
         }

         if (  a.isEditable()  )
         {
            pendingItems.addElement(a);
            TextChain chain;
            boolean keep = true;

            chain = new TextChain(pendingItems);

            // The queue overflows the line, so its metrics count and one more line plus the gap
            // must fit under targetWidth. E.g. pendingWidth 80, height 20, baseHeight 16,
            // nestingLevel 4 and a chain 20 high give 80 + 28 + 20 = 128.
            if (  ! fitsWidth(chain.getWidth())  )
            {
               updateMetrics(chain);

               if (  ! overflowAllowed  &&
                         (pendingWidth + (maxItemWidth + (baseHeight * nestingLevel >> 3)) + chain.getHeight()) > targetWidth  )
               {
                  keep = false;
               }
            }
            else if (  ! overflowAllowed  &&
                           (chain.getHeight() > (targetWidth - pendingWidth) &&
                            lastBreakIndex >= 1 &&
                            (lastBreakIndex != 2 ||
                             !(items.elementAt(lastBreakIndex - 1) instanceof SizedElement)))  )
            {
               keep = false;
            }

            // Queued runs are placed one at a time; after the first failure the rest are appended
            // unplaced, so none is lost from items.
            if (  ! keep  )
            {
               for (int i = 0; i < pendingItems.size(); ++i)
               {
                  if (  outcome  )
                  {
                        outcome = placeItem((Widget) pendingItems.elementAt(i));
                  }
                  else
                  {
                        items.addElement(pendingItems.elementAt(i));
                  }
               }

               pendingItems.removeAllElements();
            }
         }
         else if (  ! (outcome = breakPending())  )
         {
            items.addElement(a);
         }
         else
         {
            outcome = placeItem(a);
         }
      }

      // A failure keeps accepting false for the rest of this layout; only layoutLines resets it.
      if (  ! outcome  )
      {
         accepting = false;
      }

      return outcome;
   }

   /**
    * Splits the queued runs so that the first part plus a hyphen fits the available width. It
    * places that part and a hyphen element, sets the break after them and requeues the remainder.
    * Frame colors 18, 4 and 17 are never split. It returns true only when both parts are placed;
    * with no split point found, pendingItems is left unchanged and false is returned.
    */
   private boolean breakAt(int available, boolean force)
   {
      boolean   result = false;
      boolean           isHyphen = false;
      int         width = 0;
      int         type;

      if (  (type = currentStyle.getFrame().getColor()) != 18 &&
                type != 4 &&
                type != 17  )
      {
         TextChain chain = new TextChain(pendingItems);
         Hyphenator hyphenator = measurer.hyphenators.lookup(type);
         String    sep = "-";
         int               splitPos = -1;
         int               hyphenAt;

         // an existing hyphen is the preferred break point
         if (  (hyphenAt = chain.toString().indexOf("-")) > -1  )
         {
            splitPos = hyphenAt + 1;
         }

         // isHyphen means the break uses a hyphen already in the text, so no extra hyphen width is
         // needed.
         if (  splitPos > -1  )
         {
            isHyphen = true;
         }

         // A forced split scans for the first prefix that overflows together with a hyphen's
         // width. E.g. available 50, prefix widths 20, 38, 52 and hyphen 6: 44 fits and 58
         // overflows, so splitPos becomes 2 unless an existing hyphen lies earlier.
         if (  force  )
         {
            char[] buf = chain.toString().toCharArray();
            RenderParams style;
            int               n;

            for (int i = 0; i < buf.length; ++i)
            {
               style = chain.getStyleAt(i + 1);
               n = chain.countChars(0, (i + 1));
               width = TextRun.measure(sep.toCharArray(), style.getFont());

               if (  isHyphen && (i == (splitPos - 1))  )
               {
                  width = 0;
               }

               if (  (n + width) > available  )
               {
                  if (  (i > 0) && ((i < splitPos) || (splitPos <= 0))  )
                  {
                        splitPos = i;
                        isHyphen = false;
                  }

                  break;
               }
            }
         }
         else if (  splitPos <= -1  )
         {
            PositionList positions = hyphenator.hyphenate(chain.toString());
            int          i2 = 0;
            int[]        points = positions.getPositions();

            for (; i2 < points.length; ++i2)
            {
               int nn = points[i2];
               RenderParams style = chain.getStyleAt(nn);
               int mm = chain.countChars(0, nn);
               width = TextRun.measure(sep.toCharArray(), style.getFont());

               if (  ((mm + width)) > available  )
               {
                  break;
               }
            }

            if (  i2 > 0  )
            {
               splitPos = positions.getPositions()[i2 - 1];
            }

            isHyphen = false;
         }

         if (  splitPos >= 0  )
         {
            int ff = chain.countChars(0, splitPos);

            // Rechecks the chosen prefix with the last hyphen width measured; if it no longer
            // fits, nothing is split and false is returned.
            if (  (width + ff) <= available  )
            {
               // chain keeps the chars preceding splitPos, rest gets the others
               TextChain rest = new TextChain(chain, ff);
               pendingItems.removeAllElements();
               // lay out the chars preceding splitPos
               boolean   emp;
               Widget hyphen;

               emp = placeItem(chain);

               if (  isHyphen  )
               {
                  // When the text already holds a hyphen, an empty EmptyRun is added, so the item
                  // sequence has the same shape either way.
                  hyphen = new EmptyRun("".toCharArray(), chain.getLastStyle(), 0);
               }
               else
               {
                  hyphen = new EmptyRun(sep.toCharArray(), chain.getLastStyle(), 0);
               }

               // The hyphen element takes the remainder's selected index.
               hyphen.setIndex(rest.getSelectedIndex());

               // The & operator places the hyphen even when the prefix failed to place.
               result = emp & placeItem(hyphen);
               // The break goes after the hyphen, so finishLine moves only the remainder to the
               // next line.
               setCursor(items.size(), true);

               // the remainder waits for the next line
               for (int i2 = 0; i2 < rest.getCount(); ++i2)
               {
                  pendingItems.addElement(rest.linkForEach(i2));
               }
            }
         }

         return result;
      }

      return false;
   }

   /**
    * Appends one widget and updates the line state. SizedElements (canFocus) are dispatched on
    * their type; other widgets are content runs whose width is added to usedWidth, ending lines
    * while the line overflows. It returns false when a line cannot be finished or the item does
    * not fit vertically.
    */
   private boolean placeItem(Widget a)
   {
      boolean result;

      if (  a.canFocus()  )
      {
         SizedElement element = (SizedElement) a;
         boolean outcome = true;
         boolean skip;
         boolean isSpace = false;
         boolean afterSpace = false;
         boolean atLineStart = false;
         boolean afterCursorAtStart = false;

         if (  element.type == 0  )
         {
            isSpace = true;
         }

         if (  items.size() > 0  )
         {
            Widget last = (Widget) items.elementAt(items.size() - 1);

            if (  isSpace  )
            {
               if (  last.canFocus() && ((SizedElement) last).type == 0 &&
                         ((SizedElement) last).getWidth() != 0  )
               {
                  afterSpace = true;
               }

               // A space right after a cursor that starts the line also counts as being at the
               // line start.
               if (  lastBreakIndex == items.size() - 1 && last.isScrollable()  )
               {
                  afterCursorAtStart = true;
               }

               if (  lastBreakIndex == items.size()  )
               {
                  atLineStart = true;
               }
            }
         }

         // a space is dropped after another space or at the start of a line
         skip = isSpace && (afterSpace || atLineStart || afterCursorAtStart);

         if (  ! skip  )
         {
            items.addElement(element);

            int elemCount;

            // keep a trailing cursor behind the newly added element
            if ((elemCount = items.size()) > 1 &&
                    (((Widget) items.elementAt(elemCount - 2)).isScrollable()) )
            {
                  Widget added = (Widget) items.elementAt(elemCount - 1);
                  DocumentCursor trailing = (DocumentCursor) items.elementAt(elemCount - 2);
                  // Both items are removed and re-added in swapped order, and the cursor's anchor
                  // is updated to its new index.
                  items.setSize(elemCount - 2);
                  items.addElement(added);
                  trailing.document.setAnchorOffset(items.size());
                  items.addElement(trailing);
            }

            switch (element.type)
            {
               // A space advances usedWidth and can end the line once the line is full.
               case 0:
                  outcome = advance(true, element.getWidth());

                  break;

               // Types 1 to 3 end the line. The spaces and breaks of these types directly before
               // this one are folded into it, and it takes over their position.
               case 1:
               case 2:
               case 3:
               {
                  SizedElement merged = element;
                  boolean committed = true;
                  int size = items.size();
                  boolean hadBreak = false;
                  int back = 2;

                  if (  ((Widget) items.elementAt(size - 1)).isScrollable()  )
                  {
                     back++;
                  }

                  // merge with the breaks and spaces directly before this one
                  for (; size >= back &&
                               ((Widget) items.elementAt(size - back)).canFocus(); back++)
                  {
                     SizedElement previous = (SizedElement) items.elementAt(size - back);
                     merged.setXPos(previous.getXPos());
                     merged.setYPos(previous.getYPos());

                     if (  previous.type == 0  )
                     {
                           usedWidth -= previous.getWidth();
                     }
                     else
                     {
                           if (  previous.type != 2 &&
                                     previous.type != 3 &&
                                     previous.type != 1  )
                           {
                              break;
                           }

                           hadBreak = true;

                           if (  previous.type == 3  )
                           {
                              pendingWidth -= previous.getHeight();
                              usedWidth = leftMargin;
                           }
                     }
                  }

                  // Clamped so that setSize below never goes under 0 when every item was folded.
                  if (  back > (size + 1)  )
                  {
                     back = (size + 1);
                  }

                  DocumentCursor trailing = null;

                  if (  ((size - 1) >= 0) &&
                            (((Widget) items.elementAt(size - 1)).isScrollable())  )
                  {
                     trailing = (DocumentCursor) items.elementAt(size - 1);
                  }

                  // Removes the folded elements and any trailing cursor, then appends the merged
                  // break. E.g. size 5, merged at 4, a space at 3 and a type 5 element at 2: back
                  // ends at 3, so items keeps indexes 0 to 2 and merged goes to 3.
                  items.setSize(size - back + 1);
                  items.addElement(merged);

                  // A folded-in break already ended the line, so only the break index moves;
                  // otherwise commitLine ends the line now.
                  if (  hadBreak  )
                  {
                     setCursor(items.size(), true);
                     lastBreakIndex = cursor;
                  }
                  else
                  {
                     committed = commitLine();
                  }

                  if (  trailing != null  )
                  {
                     trailing.document.setAnchorOffset(items.size());
                     items.addElement(trailing);
                  }
                  // The break's own height moves the vertical position down; the next line starts
                  // at leftMargin plus the clamped indent, plus the element's offset for type 3.
                  pendingWidth += merged.getHeight();

                  if (  merged.type == 3  )
                  {
                     usedWidth = (leftMargin + merged.offset +
                                      merged.getOwner().clampToLimit(lineWidth - leftMargin));
                  }
                  else
                  {
                     usedWidth = (leftMargin +
                                      merged.getOwner().clampToLimit(lineWidth - leftMargin));
                  }

                  outcome = committed;
                  break;
               }

               // Type 4 after content ends the line and fails unless overflow is allowed, in which
               // case pendingWidth grows by targetWidth - indent; before any content it only
               // starts the line after itself.
               case 4:

                  if (  hasNonBreaking  )
                  {
                     commitLine();

                     if (  overflowAllowed  )
                     {
                           pendingWidth += (targetWidth - indent);
                           outcome = true;
                     }
                     else
                     {
                           outcome = false;
                     }

                     break;
                  }

                  lastBreakIndex = items.size();

                  break;

               // Type 5 ends the line only after content has been added, and the result of
               // commitLine is returned.
               case 5:

                  if (  hasNonBreaking  )
                  {
                     outcome = commitLine();

                     break;
                  }

                  lastBreakIndex = items.size();

                  break;

               // Type 6 starts a fresh block: a derived style, reset line and break state, the
               // vertical position back at indent, and the line starting after this element.
               case 6:
                  currentStyle = new OpcodeSimulator(currentStyle, element.getOwner());
                  usedWidth = (leftMargin +
                                   currentStyle.getFrame().clampToLimit(lineWidth - leftMargin));
                  pendingWidth = indent;
                  needsRecalc = false;
                  lastBreakIndex = 0;
                  glueCount = 0;
                  cursor = 0;
                  hasNonBreaking = false;
                  overflowAllowed = false;
                  pendingItems.removeAllElements();
                  afterOpenPunct = false;
                  afterClosePunct = false;
                  breakAllowed = false;
                  pendingBreak = -1;
                  this.state = IDEO_NONE;
                  lastBreakIndex = items.size();
                  break;

               default:
                  break;
            }
         }

         result = outcome;

         // After a zero-width space, IDEO_AFTER becomes IDEO_PENDING so the next run may break
         // here; any other state resets to IDEO_NONE.
         if (  outcome && breakAllowed  )
         {
            switch (this.state)
            {
               case IDEO_AFTER:
                  this.state = IDEO_PENDING;

                  break;

               default:
                  this.state = IDEO_NONE;
            }
         }
      }
      else
      {
         // For a content run that follows a zero-width space, records whether the previous run
         // began with opening punctuation.
         switch (state)
         {
            case IDEO_PENDING:
               keepWithNext = afterOpenPunct;

               break;

            default:
               break;
         }
         afterOpenPunct = false;
         afterClosePunct = false;

         boolean outcome = true;
         items.addElement(a);

         // classify the first character of this run
         if (  a.isLocked() || a.isEditable()  )
         {
            char ff = '\0';

            if (  a.isLocked() && ((TextChain) a).text.length > 0  )
            {
               ff = ((TextChain) a).text[0];
            }
            else if (  a.isEditable() && ((TextRun) a).chars.length > 0  )
            {
               ff = ((TextRun) a).chars[0];
            }

            if (  CharClass.isOpeningName(ff)  )
            {
               afterOpenPunct = true;
            }

            if (  CharClass.isClosingName(ff)  )
            {
               afterClosePunct = true;
            }
         }

         // Records a break before this run unless the previous run opened with opening punctuation
         // or this run opens with closing punctuation.
         switch (state)
         {
            case IDEO_PENDING:

               if (  ! keepWithNext && !afterClosePunct  )
               {
                  pendingBreak = cursor;
               }
               break;

            default:
               break;
         }
         state = IDEO_AFTER;

         int      width;

         // Each pass builds a new piece from the current one and the limit, then appends it. While
         // the current one is still over the limit, the line is finished with backup first. width
         // is set to zero so the pieces are not counted again below.
         if (  (width = a.getWidth()) > measurer.getThumbOffset()  )
         {
            if (  a.isLocked()  )
            {
               TextChain chain = (TextChain) a;

               while (  (chain.getWidth()) > measurer.getThumbOffset() &&
                            (chain.text.length) > 1  )
               {
                     TextChain head = chain;
                     chain = new TextChain(head, (measurer.getThumbOffset()));

                     if (  head.getWidth() > measurer.getThumbOffset()  )
                     {
                        width = 0;
                        outcome = finishLine(true);
                     }

                     items.addElement(chain);
               }
            }
            else if (  a.isEditable()  )
            {
               TextRun run = (TextRun) a;

               while (  (run.getWidth()) > measurer.getThumbOffset() &&
                            (run.chars.length) > 1  )
               {
                     TextRun head = run;
                     run = new TextRun(head, (measurer.getThumbOffset()));

                     if (  head.getWidth() > measurer.getThumbOffset()  )
                     {
                        width = 0;
                        outcome = finishLine(true);
                     }

                     items.addElement(run);
               }
            }
            else
            {
               // lose this item, it's too wide
               items.setSize(items.size() - 1);
               width = 0;
            }
         }

         // On overflow the width is added anyway, and lines are finished until the rest fits or a
         // finish fails.
         if(fitsWidth(width) == false)
         {
            usedWidth += width;

            while (  (usedWidth > lineWidth) && outcome  )
            {
               outcome = finishLine(false);
            }
         }
         else
         {
            usedWidth += width;
         }

         // The item is taller than the space left: placement fails, unless the line is the first
         // or follows a single leading SizedElement, in which case y goes back to indent.
         if (  overflowAllowed == false &&
                   a.getHeight() > (targetWidth - pendingWidth)  )
         {
            if (  lastBreakIndex >= 1 &&
                      (lastBreakIndex != 2 ||
                            !(items.elementAt(lastBreakIndex - 1) instanceof SizedElement))  )
            {
               outcome = false;
            }
            else
            {
               pendingWidth = indent;
            }
         }

         result = outcome;
      }

      return result;
   }

   /**
    * Raises height, ascent and descent to cover the item, and sets needsRecalc when its metrics
    * differ from a line already measured. E.g. 20/14/4 followed by 24/18/6 gives 24/18/6; the sum
    * 24 equals the height, so lastBreakType is unchanged.
    */
   private void updateMetrics(Widget a)
   {
      // Only content items count here; SizedElements and cursors are left out. The line height is
      // kept at least getAscent + getDescent.
      if ((a.canFocus() || a.isScrollable()) == false)
      {
         int oldHeight = maxItemWidth;

         if (  (maxItemWidth != a.getHeight() ||
                    stretchBefore != a.getAscent() ||
                    stretchAfter != a.getDescent()) &&
                   stretchAfter != Integer.MIN_VALUE &&
                   maxItemWidth != Integer.MIN_VALUE &&
                   stretchBefore != Integer.MIN_VALUE  )
         {
            needsRecalc = true;
         }

         if (  a.getHeight() > maxItemWidth  )
         {
            maxItemWidth = a.getHeight();
         }

         if (  a.getAscent() > stretchBefore  )
         {
            stretchBefore = a.getAscent();
         }

         if (  a.getDescent() > stretchAfter  )
         {
            stretchAfter = a.getDescent();
         }

         if (  maxItemWidth < (stretchBefore + stretchAfter)  )
         {
            maxItemWidth = stretchBefore + stretchAfter;
         }

         // lastBreakType takes the padding of the item that made the line taller than its ascent
         // plus descent.
         if (  maxItemWidth > (stretchBefore + stretchAfter) &&
                   maxItemWidth > oldHeight  )
         {
            lastBreakType = a.getPadding();
         }
      }
   }

   /**
    * Adds a space's width; with mustFit false, as commitLine calls it, it only moves the break
    * index to the end. A zero-width space sets breakAllowed and does not commit pendingBreak.
    * Reaching lineWidth ends the line.
    */
   private boolean advance(boolean mustFit, int width)
   {
      boolean result = true;

      breakAllowed = false;
      int n = width;

      // mustFit false always passes; a space arriving on a line that already overflows is not
      // counted.
      if (  ! mustFit || usedWidth <= lineWidth  )
      {
         usedWidth += n;

         if (  mustFit  )
         {
            glueCount++;
         }

         if (  mustFit && width == 0  )
         {
            breakAllowed = true;
         }

         setCursor(items.size(), !breakAllowed); // commit unless breakable space
      }

      // Here a line filled exactly also ends, because >= is used here while fitsWidth accepts
      // equality.
      if (  mustFit && usedWidth >= lineWidth  )
      {
         // A visible space becomes the break point, so the line ends after it.
         if (  width > 0  )
         {
            pendingBreak = cursor;
         }

         result = finishLine(false);

         if (  width == 0  )
         {
            breakAllowed = true;
         }
         setCursor(items.size(), !breakAllowed); // commit unless breakable space
      }

      return result;
   }

   /**
    * Ends the line at the current end of items, whatever its width; break elements use this.
    */
   private boolean commitLine()
   {
      // Puts cursor and pendingBreak at the end, so finishLine keeps every placed item on this
      // line. No width is added, so a right or centred line is aligned on its own items.
      advance(false, 0);

      return finishLine(true);
   }

   /**
    * Closes the current line: it chooses cursor, takes off the width that moves on, positions
    * items lastBreakIndex..cursor-1 for the alignment, sets the line metrics, records them, and
    * moves y down. It returns false when the line does not fit under targetWidth. With backupOk
    * true, it does not back up over overflowing items.
    */
   final boolean finishLine(boolean backupOk)
   {
      int   totalWidth = 0;
      short       elementKind;
      Widget      ts;
      int         n;

      // A recorded break point overrides cursor.
      if (  pendingBreak != -1  )
      {
         cursor = pendingBreak;
      }

      // A usable break point exists, so every item from cursor on moves to the next line.
      if (  backupOk ||
                (cursor > lastBreakIndex)  )
      {
         for (n = cursor; n < items.size(); ++n)
         {
            totalWidth += ((Widget) items.elementAt(n)).getWidth();
         }

         // also loses the trailing space
         if (  cursor > 0 &&
                   (ts = (Widget) items.elementAt(cursor - 1)).canFocus() &&
                   ((SizedElement) ts).type == 0  )
         {
            usedWidth -= ts.getWidth();
         }
      }
      else
      {
         // No usable break point on this line: break at the end, then back up.
         setCursor(items.size(), true);

         if (  (cursor - lastBreakIndex) == 1  )
         {
            // we only have a word that is too long for the line; the break before it, if any,
            // gives up its indent
            if (  lastBreakIndex > 0 &&
                      (ts = (Widget) items.elementAt(lastBreakIndex - 1)).canFocus()  )
            {
               SizedElement shim = (SizedElement) ts;
               usedWidth -= shim.offset;
               shim.offset = 0;
            }
         }
         else
         {
            // back up over the elements that make the width overflow
            totalWidth = 0;

            // Steps cursor back one item at a time until the items before it fit. E.g. usedWidth
            // 420, lineWidth 400 and a last item 30 wide: one step gives 390.
            while (  cursor > 0 && (usedWidth - totalWidth) > lineWidth  )
            {
               setCursor((cursor - 1), true);
               totalWidth = 0;

               for (int i = cursor; i < items.size(); ++i)
               {
                     totalWidth += ((Widget) items.elementAt(i)).getWidth();
               }

               // If not even one item fits, everything after leftMargin is treated as moving on,
               // so usedWidth drops to leftMargin.
               if (  cursor == 0 && (usedWidth - totalWidth) > lineWidth  )
               {
                     totalWidth = usedWidth - leftMargin;
               }
            }
         }
      }

      /*
       *  The items with index >= cursor move to the next line; totalWidth
       *  is their width.
       */
      usedWidth -= totalWidth;

      // Kind 0 inherits the initial style's kind.
      if ((elementKind = currentStyle.getKind()) == 0)
      {
         elementKind = initialStyle.getKind();
      }

      // Full justification is applied only to lines broken for width, not to forced ends
      // (backupOk).
      if (  (elementKind == 4) &&
                !backupOk  )
      {
         // full justification
         int toAdd = lineWidth;
         // Gap per space in 1/256 units. E.g. free width 30 and glueCount 4 give (30 << 8) / 3 =
         // 2560, which is 10 per gap.
         int plug = (glueCount > 1) ? ((lineWidth - usedWidth) << 8) / (glueCount - 1)
                : 0;
         boolean stop = false;
         maxItemWidth = Integer.MIN_VALUE;
         stretchBefore = Integer.MIN_VALUE;
         stretchAfter = Integer.MIN_VALUE;

         int last = cursor - 1;

         // A trailing SizedElement is placed at the right edge.
         if (  last >= lastBreakIndex &&
                   ((Widget) items.elementAt(last)).canFocus()  )
         {
            ts = (Widget) items.elementAt(last);
            ts.setXPos(toAdd);
            ts.setYPos(pendingWidth);
            --last;
         }

         // place from the right up to the last break element
         for (n = last; n >= lastBreakIndex && !stop; --n)
         {
            ts = (Widget) items.elementAt(n);

            if (ts.canFocus())
                  stop = true;

            toAdd -= ts.getWidth();
            ts.setXPos(toAdd);
            ts.setYPos(pendingWidth);
            updateMetrics(ts);
         }

         // The right-to-left pass reached the line start, so there is no inner space to stretch.
         // The line is laid left to right from the indented margin, and the stretch loop below is
         // skipped.
         if (  lastBreakIndex > n  )
         {
            int left = leftMargin;

            if (  lastBreakIndex <= last  )
               left += ((Widget) items.elementAt(lastBreakIndex)).getOwner().
                                   clampToLimit(lineWidth - leftMargin);

            for (int i = lastBreakIndex; i <= last; ++i)
            {
               ts = (Widget) items.elementAt(i);
               ts.setXPos(left);
               ts.setYPos(pendingWidth);
               left += ts.getWidth();
            }

            n = lastBreakIndex - 1;
         }

         // Items up to the last space are spread out: each space met adds another plug/256 to its
         // own x and to the x of the items after it.
         int left = leftMargin;

         if (  lastBreakIndex <= last  )
            left += ((Widget) items.elementAt(lastBreakIndex)).getOwner().
                                clampToLimit(lineWidth - leftMargin);

         // A SizedElement just before the line adds its offset to the start.
         if (  (lastBreakIndex - 1) >= 0 &&
                   ((Widget) items.elementAt(lastBreakIndex - 1)).canFocus()  )
            left += (((SizedElement) items.elementAt(lastBreakIndex - 1)).offset);

         int excess = 0;

         for (int i = lastBreakIndex; i <= n; ++i)
         {
            ts = (Widget) items.elementAt(i);

            if (ts.canFocus())
                  ++excess;

            ts.setXPos(left + ((excess * plug) >> 8));
            ts.setYPos(pendingWidth);
            left += (ts.getWidth());
            updateMetrics(ts);
         }

         // A line with no measured items gets zero metrics.
         if (  stretchBefore == Integer.MIN_VALUE  )
         {
            stretchBefore = 0;
         }

         if (  stretchAfter == Integer.MIN_VALUE  )
         {
            stretchAfter = 0;
         }

         if (  maxItemWidth == Integer.MIN_VALUE  )
         {
            maxItemWidth = 0;
         }
      }
      else
      {
         // Other kinds are laid left to right from leftMargin, shifted by the free width (kind 2)
         // or by half of it (kind 3).
         int shift = 0;
         int toAdd2 = leftMargin;
         int previousIndex = lastBreakIndex - 1;

         // account for the break element that starts this line
         if (  previousIndex >= 0 && previousIndex < items.size()  )
         {
            ts = (Widget) items.elementAt(previousIndex);
            short kind;

            if ((kind = currentStyle.getKind()) == 0)
            {
               kind = initialStyle.getKind();
            }

            // For kinds other than 1 and 4, the indent is taken off usedWidth so the shift
            // measures only content; for kinds 1 and 4 it is added to the start x instead.
            if (  kind != 1 && kind != 4  )
            {
               usedWidth -= ts.getOwner().clampToLimit(lineWidth - leftMargin);
            }
            else
            {
               toAdd2 += ts.getOwner().clampToLimit(lineWidth - leftMargin);
            }

            SizedElement breakElement;

            if (  ts.canFocus() &&
                      (breakElement = (SizedElement) items.elementAt(previousIndex)).type == 3  )
            {
               if (  kind != 1 && kind != 4  )
               {
                     usedWidth -= breakElement.offset;
               }
               else
               {
                     toAdd2 += breakElement.offset;
               }
            }
         }

         if (  currentStyle.getKind() == 2  )
         {
            // E.g. lineWidth 400 and usedWidth 340 give a shift of 60 for kind 2 and 30 for kind
            // 3.
            shift = lineWidth - usedWidth;
         }
         else if (  currentStyle.getKind() == 3  )
         {
            shift = (lineWidth - usedWidth) / 2;
         }

         maxItemWidth = Integer.MIN_VALUE;
         stretchBefore = Integer.MIN_VALUE;
         stretchAfter = Integer.MIN_VALUE;

         for (int i = lastBreakIndex; i < cursor && i < items.size();
                  ++i)
         {
            ts = (Widget) items.elementAt(i);
            ts.setXPos(toAdd2 + shift);
            ts.setYPos(pendingWidth);
            toAdd2 += ts.getWidth();
            updateMetrics(ts);
         }

         // Nothing was measured: the metrics come from the line's first item, or are zero if the
         // line is empty.
         if (  stretchBefore == Integer.MIN_VALUE ||
                   stretchAfter == Integer.MIN_VALUE ||
                   maxItemWidth == Integer.MIN_VALUE  )
         {
            if (  lastBreakIndex < items.size()  )
            {
               ts = (Widget) items.elementAt(lastBreakIndex);
               stretchBefore = ts.getAscent();
               stretchAfter = ts.getDescent();
               maxItemWidth = ts.getHeight();
            }
            else
            {
               stretchBefore = 0;
               stretchAfter = 0;
               maxItemWidth = 0;
            }
         }
      }

      // the line is too high for the space left below it
      if (  maxItemWidth > (targetWidth - pendingWidth)  )
      {
         boolean allFixed = true;

         // are all items before this line breaks or cursors?
         for (int i = 0; i < lastBreakIndex && allFixed; ++i)
         {
            ts = (Widget) items.elementAt(i);

            if (  !ts.canFocus() && !ts.isScrollable()  )
            {
                  allFixed = false;
            }
         }

         // Only a line preceded by nothing but breaks and cursors is moved back to indent; other
         // lines keep their y and meet the fit check below.
         if (  allFixed  )
         {
            pendingWidth = indent;

            // The line is still too tall at indent: it is rescanned without ElementViews, and the
            // spare height is shared above and below in proportion to the line's ascent and
            // descent.
            if (  maxItemWidth > (targetWidth - indent)  )
            {
               // re-scan this line without the element views
               int height = Integer.MIN_VALUE;
               int ascent = Integer.MIN_VALUE;
               int descent = Integer.MIN_VALUE;

               for (int i = lastBreakIndex; i < cursor; ++i)
               {
                     ts = (Widget) items.elementAt(i);

                     if (  !ts.canFocus() &&
                               !(ts instanceof ElementView)  )
                     {
                        if (  ts.getHeight() > height  )
                        {
                           height = ts.getHeight();
                        }

                        if (  ts.getAscent() > ascent  )
                        {
                           ascent = ts.getAscent();
                        }

                        if (  ts.getDescent() > descent  )
                        {
                           descent = ts.getDescent();
                        }

                        if (  height < (ascent + descent)  )
                        {
                           height = ascent + descent;
                        }
                     }
               }

               int before = ascent;
               int after = descent;
               int space = targetWidth - indent; // total space

               if (  stretchBefore > ascent &&
                         stretchAfter > descent  )
               {
                     int extra = space - ascent - descent;

                     if (  (stretchBefore + stretchAfter) == 0  )
                     {
                        before = 0;
                        after = 0;
                     }
                     else
                     {
                        before = extra * stretchBefore / (stretchBefore + stretchAfter);
                        after = extra * stretchAfter / (stretchBefore + stretchAfter);
                     }

                     // Each side is kept at least the other items' ascent or descent, and the
                     // difference is taken from the other side.
                     if (  before < ascent  )
                     {
                        after -= ascent - before;
                        before = ascent;
                     }

                     if (  after < descent  )
                     {
                        before -= descent - after;
                        after = descent;
                     }
               }
               else if (  stretchBefore > ascent  )
               {
                     before = space - descent;
               }
               else if (  stretchAfter > descent  )
               {
                     after = space - ascent;
               }

               maxItemWidth = height;
               stretchBefore = ascent;
               stretchAfter = descent;

               for (int i = lastBreakIndex; i < cursor; ++i)
               {
                     ts = (Widget) items.elementAt(i);

                     // Each ElementView receives the space split, and its resulting metrics are
                     // merged back into the line.
                     if (  ts instanceof ElementView  )
                     {
                        ((ElementView) ts).placeAt(before, after, space);
                        updateMetrics(ts);
                     }
               }

               needsRecalc = true;
            }
         }
      }

      // Height beyond ascent+descent is split by lastBreakType: 23 and 29 put it all below, 27
      // splits it evenly, 28 puts it all above, and any other value sets the ascent to half the
      // line height.
      if(needsRecalc == true && maxItemWidth > (stretchBefore + stretchAfter))
      {
         switch (lastBreakType)
         {
            case 23:
            case 29:
               stretchAfter = maxItemWidth - stretchBefore;
               break;

            case 27:
               stretchBefore = ((maxItemWidth - stretchBefore - stretchAfter) >> 1) + stretchBefore;
               stretchAfter = maxItemWidth - stretchBefore;
               break;

            case 28:
               stretchBefore = maxItemWidth - stretchAfter;
               break;

            default:
               stretchBefore = maxItemWidth / 2;
               stretchAfter = maxItemWidth - stretchBefore;
               break;
         }
      }

      // Every item of the line receives the final ascent and height.
      if (  needsRecalc  )
      {
         for (int i = lastBreakIndex; i < cursor; ++i)
         {
            ((Widget) items.elementAt(i)).scroll(stretchBefore, maxItemWidth);
         }
      }

      // Each finished line appends three parallel entries: its end index, its y and its height.
      paragraph.cells.addElement(new Integer(cursor));
      paragraph.spans.addElement(new Integer(pendingWidth));
      paragraph.marks.addElement(new Integer(maxItemWidth));

      // && binds before ||, so overflowAllowed alone is enough; otherwise the bottom must stay
      // within targetWidth and the height within targetWidth - indent.
      if ((  maxItemWidth + pendingWidth) <= targetWidth &&
                 maxItemWidth <= (targetWidth - indent) ||
                 overflowAllowed  )
      {
         // y advances only once items holds more than two entries. E.g. height 20, baseHeight 16
         // and nestingLevel 4 add 20 + 8 = 28.
         if (  items.size() > 2  )
         {
            pendingWidth += (maxItemWidth + ((baseHeight * nestingLevel) >> 3));
         }

         needsRecalc = false;

         // The next line starts at leftMargin plus the width carried over plus the last item's
         // clamped indent.
         usedWidth = (leftMargin + totalWidth +
                          ((Widget) items.elementAt(items.size() - 1)).getOwner().
                                  clampToLimit(lineWidth - leftMargin));
         lastBreakIndex = cursor;
         glueCount = 0;

         // After a forced end, the break index moves to the end of items.
         if (  backupOk  )
         {
            setCursor(items.size(), true);
         }

         return true;
      }
      else
      {
         if (  items.isEmpty() || lastBreakIndex >= 3  )
         {
            return false;
         }

         lastBreakIndex = cursor;
         return false;
      }
   }

   /**
    * When the alignment kind changes after content, a type 2 element is added while the old style
    * is still current, so the earlier text ends its line in the old alignment; the style switches
    * whatever that result is.
    */
   final boolean changeStyle(OpcodeSimulator newStyle)
   {
      boolean result = true;

      // a change of alignment inside the paragraph forces a break
      if (  currentStyle.getKind() != newStyle.getKind() &&
                hasNonBreaking  )
      {
         result = addItem(new SizedElement(2, newStyle.getFrame(),
                                          lastItemPosition()));
      }

      currentStyle = newStyle;

      return result;
   }  // end changeStyle()

   /**
    * Pending runs are flushed first, so the cursor follows the text queued so far. The link's
    * anchor is advanced, or set when its offset is -1, to the index where the DocumentCursor goes.
    */
   final void addMark(LinkEntry link, int itemID)
   {
      // place pending text first
      breakPending();

      int size = items.size();

      if (  link.getOffset() != -1  )
      {
         link.advanceAnchor(size);
      }
      else
      {
         link.setAnchorOffset(size);
      }

      marks.addElement(link);
      items.addElement(new DocumentCursor(link, currentStyle.getFrame(), itemID));
   }

   /**
    * Removes the cursor for oldID when it is the last item. The mark is then dropped if only
    * cursors follow its anchor; otherwise its offset becomes the last index.
    */
   final void removeMark(int oldID)
   {
      breakPending();

      LinkEntry link;
      boolean           junkable = true;

      // remove the cursor if it is the last item
      if (  ((link = ItemLayout.findLastRun(marks, oldID)) != null) &&
                link.getAnchorOffset() >= (items.size() - 1)  )
      {
         items.removeElementAt(link.getAnchorOffset());
      }

      int last = items.size() - 1;

      if (  ! marks.isEmpty() &&
                (link = ItemLayout.findLastRun(marks, oldID)) != null  )
      {
         for (int i = ItemLayout.findLastRun(marks, oldID).getAnchorOffset(); i <= last; ++i)
         {
            if (  !((Widget) items.elementAt(i)).isScrollable()  )
            {
                  junkable = false;
            }
         }

         if (  ! junkable  )
         {
            link.setOffset(last);
         }
         else
         {
            marks.removeElement(link);
         }
      }
   }

   /**
    * Moves the unfinished tail into a new vector headed by a type 6 element: either from the line
    * start or from the break element just before it. Cursors are copied for marks still open,
    * items is truncated, and the vector goes to paragraph.assignItems. It returns true when
    * nothing but the head, or nothing at all, was carried.
    */
   final boolean emitLines(int itemID, byte[] blankCode, ExpressionStack ets)
   {
      int sz;
      Vector itemsToMove;
      int entryPt;

      if ((sz = items.size()) > lastBreakIndex && lastBreakIndex > 0 &&
              overflowAllowed == false)
      {
         itemsToMove = new Vector((sz - lastBreakIndex) + 1 + 1);

         Widget before = (Widget) items.elementAt(lastBreakIndex - 1);

         // A content item before the line means the tail starts at the line itself; a break or
         // cursor before it is carried along.
         if (  !before.canFocus() && !before.isScrollable()  )
            entryPt = lastBreakIndex;
         else
            entryPt = lastBreakIndex - 1;

         itemsToMove.addElement(new SizedElement(6,
                                                     currentStyle.getFrame(), ((Widget) items.elementAt(entryPt)).
                                                     getSelectedIndex()));

         for (int i = entryPt; i < sz; ++i)
         {
            itemsToMove.addElement(items.elementAt(i));
         }

         boolean done = false;
         int index = marks.size();

         // Walks marks from the newest. It stops at one ending before entryPt, and moves one
         // ending at the carried break element to entryPt - 1. When the anchor lies in the tail,
         // it shortens marks by one. For an earlier anchor, it inserts a continuation cursor after
         // the head.
         while (  ! done && index > 0  )
         {
            LinkEntry link;
            int offset;
            --index;

            if (  (offset = ((LinkEntry) marks.elementAt(index)).getOffset()) < entryPt && offset != -1  )
            {
                  done = true;
                  continue;
            }

            if (  offset >= 0 && offset < lastBreakIndex  )
            {
                  ((LinkEntry) marks.elementAt(index)).setOffset(entryPt - 1);
                  continue;
            }

            if (  ((LinkEntry) marks.elementAt(index)).getAnchorOffset() >= entryPt  )
            {
                  // the anchor moves with the tail
                  marks.setSize(marks.size() - 1);
                  continue;
            }

            link = (LinkEntry) marks.elementAt(index);
            DocumentCursor cursorItem = (DocumentCursor) items.elementAt(link.getAnchorOffset());
            LinkEntry continued = new LinkEntry(link, entryPt - 1);

            itemsToMove.insertElementAt(new DocumentCursor(continued, cursorItem.getOwner(),
                                                               cursorItem.getSelectedIndex()), 1);
         }  // end while

         items.setSize(entryPt);
      }
      else
      {
         itemsToMove = new Vector(1);

         if (  sz > 0  )
         {
            itemsToMove.addElement(new SizedElement(6,
                                                        currentStyle.getFrame(), ((Widget) items.elementAt(sz - 1)).
                                                        getSelectedIndex()));
         }
      }

      int position;

      // With items empty, the caller's itemID serves as the position.
      if ((position = lastItemPosition()) < 0)
            position = itemID;

      paragraph.assignItems(itemsToMove, position, blankCode, ets);

      return itemsToMove.size() <= 1;
   }  // end emitLines()

   /**
    * Selected index of the last item, or -1 when items is empty.
    */
   private int lastItemPosition()
   {
      return (items.size() > 0) ?
            ((Widget) items.elementAt(items.size() - 1)).getSelectedIndex()
            : -1;
   }

   /**
    * Drops the references to the target layout; layoutLines must run again before any further item
    * is added.
    */
   final void release()
   {
      paragraph = null;
      items = null;
      marks = null;
      currentStyle = null;
   }

   public final int getPendingWidth()
   {
      return pendingWidth;
   }

   /**
    * Static accessors that let collaborators set and read the breaker's geometry; each setter
    * returns the value it stores.
    */
   static int setLeftMargin(LineBreaker instance, int value){return instance.leftMargin = value;}
   static int setUsedWidth(LineBreaker instance, int value){return instance.usedWidth = value;}
   static int setIndent(LineBreaker instance, int value){return instance.indent = value;}
   static int setPendingWidth(LineBreaker instance, int value){return instance.pendingWidth = value;}
   static int setLineWidth(LineBreaker instance, int value){return instance.lineWidth = value;}
   static int setTargetWidth(LineBreaker instance, int value){return instance.targetWidth = value;}
   static int setNestingLevel(LineBreaker instance, int value){return instance.nestingLevel = value;}
   static int getTargetWidth(LineBreaker instance){return instance.targetWidth;}
   static int getIndent(LineBreaker instance){return instance.indent;}
   static OpcodeSimulator getCurrentStyle(LineBreaker instance) {return instance.currentStyle;}
   static int getLineWidth(LineBreaker instance){return instance.lineWidth;}
   static int getLeftMargin(LineBreaker instance){return instance.leftMargin;}
   static boolean markOverflow(LineBreaker instance, boolean overflow){instance.overflowAllowed = true; return true;}
   static int getPendingWidthOf(LineBreaker instance) {return instance.pendingWidth;}

}
