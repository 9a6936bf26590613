// Stand-in for the support library's ContextCompat under its obfuscated name a.
package android.support.v4.content;

public class a extends ContextCompat {
}
