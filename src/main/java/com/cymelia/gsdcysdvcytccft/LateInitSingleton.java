package com.cymelia.gsdcysdvcytccft;

/**
 * Process-wide singleton, created when AndromoApplication first reads its holder.
 */
final class LateInitSingleton {

    private LateInitSingleton() {
    }

    static final class Holder {
        static final LateInitSingleton INSTANCE = new LateInitSingleton();
    }
}
