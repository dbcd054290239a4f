package smile.util;

import java.io.File;
import java.net.URLConnection;

/**
 * The MIME type of a file from its name, for the Content-Type of an upload.
 */
public class MimeTypes
{
	public static String get(File file)
	{
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return type != null ? type : "application/octet-stream";
	}
}
