// Stand-in for the shrunk decoder that MainFragment.decodeKeyed calls: it decodes nothing and always fails.
package k.a;

import java.io.IOException;

public class a {
    public static byte[] a(String s) throws IOException {
        throw new IOException("no decoder");
    }
}
