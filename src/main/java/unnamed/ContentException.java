/*
 * An IOException that carries only a message and is constructible only inside this package.
 */
package unnamed;

import java.io.IOException;

public final class ContentException extends IOException
{
    ContentException ( final String message )
    {
        super ( message );
    }
}
