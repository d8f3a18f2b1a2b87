/*
 * Turns an expression of the form name(args) into a NavAction. The text before the first '(' picks
 * the action type, and the span up to the last ')' goes to ArgumentParser, whose arguments fill
 * the action's constructor by position. An unknown name or a malformed expression leaves getAction
 * returning null.
 */
package unnamed;

public final class ActionParser
{
    private ArgumentParser argList = new ArgumentParser(this);
    private NavAction action = null;

    public ActionParser()
    {
    }

    public ActionParser ( String expression )
    {
        // 40 and 41 are the character codes of '(' and ')'. Because the last ')' is used, inner
        // parentheses stay inside the argument text.
        int open = expression.indexOf(40);
        int close = expression.lastIndexOf(41);
        this.action = null;

        // open > 0 also rejects an expression that starts with '(' and so has an empty name; for
        // example "(x)" yields no action.
        if(open > 0 && close > open)
        {
            String function = expression.substring(0, open).trim();
            this.argList.parse(expression.substring(open, close + 1));

            if(function.equals("index_search"))
            {
                this.action = new SearchIndexItem(this.getArg(0), this.getArg(1));
            }
            else if(function.equals("filtered_index_search"))
            {
                this.action = new FilteredSearch(this.getArg(0), this.getArg(1), this.getArg(2), this.getArg(3));
            }
            else if(function.equals("cond_index_search"))
            {
                this.action = new ConditionalIndexSearch(this.getArg(0), this.getArg(1), this.getArg(2), this.getArg(3));
            }
            else if(function.equals("dial"))
            {
                this.action = new DialItem(this.getArg(0));
            }
            else if(function.equals("history.back"))
            {
                this.action = new HistoryBackAction();
            }
        }
    }

    /**
     * A missing argument comes back as an empty string, so "dial()" still builds a DialItem with
     * "" instead of failing.
     */
    private String getArg(int position)
    {
        String argument = "";

        if(position < ArgumentParser.countArguments(this.argList))
        {
            argument = ArgumentParser.getArgument(this.argList, position);
        }

        return argument;
    }

    public final NavAction getAction()
    {
        return this.action;
    }
}
