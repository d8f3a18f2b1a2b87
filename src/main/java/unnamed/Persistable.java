/*
 * Contract for objects that write their state to a stream and read it back.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Persistable {

	void save(OutputStream output) throws IOException;

	void load(InputStream inputStream) throws IOException, StateException;

}
