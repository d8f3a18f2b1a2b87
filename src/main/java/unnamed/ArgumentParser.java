/*
 * Extracts the single-quoted arguments of the first parenthesised list in a string, such as f('a',
 * 'b'), into a Vector. parse walks the characters with a five-state machine and appends them to a
 * buffer. It hands each finished value to addArgument, which strips the surrounding quotes and
 * commas. Callers read the results through countArguments and getArgument, which see the list left
 * by the latest parse.
 */
package unnamed;

import java.util.Vector;

final class ArgumentParser {
  /**
   * state is the state used for the current character; nextState is the state that takes effect
   * for the next one.
   */
  private int state;
  private int nextState;
  private String input;
  private Vector args;

  private ArgumentParser(ActionParser actionParser, byte b) {
    this.args = new Vector();
    this.state = 0;
    this.nextState = 0;
  }

  /**
   * Skips leading quotes and drops trailing commas and quotes, so "'a'," becomes a. If nothing
   * remains, as with "''", an empty string is added so that the argument positions are kept.
   */
  private void addArgument(String value) {
    int start = 0;
    int end = value.length();

    for(; start < value.length() && value.charAt(start) == '\''; start++);
    for(; end > 0 && (value.charAt(end - 1) == ',' || value.charAt(end - 1) == '\''); end--);
    if(end > start) {
        this.args.addElement(value.substring(start, end).trim());
      return;
    }
    this.args.addElement("");
  }

  public final void parse(String value) {
    int index = 0;
    char currentChar;
    input = value;
    args.removeAllElements();
    String buffer = new String("");
    state = 0;

    do {
      // State 0 skips ahead to '('. State 1 waits for an opening quote or an immediate ')'. State
      // 2 collects a quoted value, state 3 follows a quote, and state 4 follows a comma that came
      // after a quote.
      switch(state) {
      case 0:
        currentChar = input.charAt( index );
        if (currentChar == '(') {
          // Opening parentheses found, next start reading params
          nextState = 1;
        }
        break;
      case 1:
        currentChar = input.charAt( index );
        if (currentChar == '\'') {
          buffer = new String("") + currentChar;
          nextState = 2;
        } else if(currentChar == ')') {
          // found closing parentheses, no params found
          nextState = 5;
        }
        break;
      case 2:
        currentChar = input.charAt( index );
        if (currentChar == '\'') {
          buffer = buffer + currentChar;
          nextState = 3;
        } else {
          buffer = buffer + currentChar;
        }
        break;
      // A quote followed by anything other than ')', ',' or a space was part of the value, so the
      // text is kept and collecting resumes in state 2.
      case 3:
        currentChar = input.charAt( index );
        if (currentChar == ')') {
          // found closing parentheses, finish reading
          // params
          addArgument( buffer.trim() );
          nextState = 5;
        } else if(currentChar == ',') {
          // found comma, read next param
          buffer = buffer + currentChar;
          nextState = 4;
        } else if(currentChar != ' ') {
          buffer = buffer + currentChar;
          nextState = 2;
        }
        break;
      // Only a new quote confirms that the comma ended the previous value; any other text means
      // the comma belongs to the value. Trace for "f('a', 'b')": the quote before b adds "'a',",
      // which addArgument reduces to a, and the ')' after 'b' adds b, giving two arguments.
      case 4:
        currentChar = input.charAt( index );
        if (currentChar == '\'') {
          addArgument(buffer.trim());
          buffer = new String("") + currentChar;
          nextState = 2;
        } else if(currentChar != ' ') {
          buffer = buffer + currentChar;
          nextState = 2;
        }
        break;
      }
      index++;
      // State 5, after the closing parenthesis, ends the loop, so only the first list is read; an
      // argument still open when input runs out is never added.
      state = nextState;
    } while (state != 5 && index < input.length());
  }

  ArgumentParser(ActionParser actionParser) {
    this(actionParser, (byte) 0);
  }

  static int countArguments(ArgumentParser parser) {
    return parser.args.size();
  }

  static String getArgument(ArgumentParser parser, int position) {
    return (String) parser.args.elementAt(position);
  }
}
