package com.cymelia.gsdcysdvcytccft;

/**
 * Process-wide singleton, created when AndromoApplication first reads its holder.
 */
final class EarlyInitSingleton {

    private EarlyInitSingleton() {
    }

    static final class Holder {
        static final EarlyInitSingleton INSTANCE = new EarlyInitSingleton();
    }
}
