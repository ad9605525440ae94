package game;

/**
 * The resource names of the image sheets Gfx loads: sheet n is the folder /gfx<n>/.
 */
public final class ResourceTable {
	public static String[] sheetNames;

	public static void init() {
		sheetNames = new String[11];
		for (int n = 0; n < sheetNames.length; n++) {
			sheetNames[n] = "gfx" + n;
		}
	}
}
