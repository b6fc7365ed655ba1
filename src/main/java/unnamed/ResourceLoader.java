package unnamed;

import java.io.InputStream;

/** Opens resources packed with the application. */
public final class ResourceLoader {

	public static InputStream openResource(String name) {
		return ResourceLoader.class.getResourceAsStream("/" + name);
	}
}
