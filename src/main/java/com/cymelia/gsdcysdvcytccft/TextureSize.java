package com.cymelia.gsdcysdvcytccft;

/**
 * Largest bitmap size the hardware canvas takes, measured by MaxTextureSizeLinearLayout.
 */
final class TextureSize {

    static int maxWidth;
    static int maxHeight;
}
