/*
 * Marks the app's Glide module, from which Glide generates the GlideApp entry point used to load
 * images.
 */
package com.bravedex.odtv;

import com.bumptech.glide.module.AppGlideModule;

@com.bumptech.glide.annotation.GlideModule
public final class ODTVAppGlideModule
        extends AppGlideModule
{
}
