// Stand-in for the Otto event bus (obfuscated name a): an instance that does nothing.
package com.squareup.a;

public class a {

    public static final a a = new a();
}
