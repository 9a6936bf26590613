// Stand-in for Glide's GlideModule interface (obfuscated member a).
package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

public interface GlideModule {

    void a(GlideBuilder builder);
}
