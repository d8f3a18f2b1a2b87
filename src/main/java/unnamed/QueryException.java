/*
 * A checked exception that carries only a message and is constructible only inside this package.
 */
package unnamed;

public final class QueryException extends Exception
{
    QueryException ( final String message )
    {
        super ( message );
    }
}
