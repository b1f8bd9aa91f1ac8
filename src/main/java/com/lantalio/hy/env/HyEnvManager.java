/*
 * Keeps the host-supplied IHyEnv in a process-wide singleton. Until one is set, or after it is set
 * to null, a built-in release environment is used instead, so callers such as HyInfoPlugin can
 * read the scheme and versions without a null check.
 */
package com.lantalio.hy.env;

/**
 * Holds the host app's env. Until one is set, a default release env with scheme "qunarhy" is
 * returned, so getHyEnv() is never null.
 */
public class HyEnvManager {

    private static final HyEnvManager instance = new HyEnvManager();

    private static final IHyEnv DEFAULT_ENV = new IHyEnv() {
        @Override
        public String getScheme() {
            return "qunarhy";
        }

        @Override
        public String getVersionCode() {
            return "0";
        }

        @Override
        public String getVersionName() {
            return "";
        }

        @Override
        public String getAtomVersion() {
            return null;
        }

        @Override
        public boolean isRelease() {
            return true;
        }

        @Override
        public boolean isBeta() {
            return false;
        }

        @Override
        public boolean isDev() {
            return false;
        }
    };

    /**
     * volatile, so a value set on one thread is seen by getHyEnv on another.
     */
    private volatile IHyEnv hyEnv;

    private HyEnvManager() {
    }

    public static HyEnvManager getInstance() {
        return instance;
    }

    public void setHyEnv(IHyEnv hyEnv) {
        this.hyEnv = hyEnv;
    }

    public IHyEnv getHyEnv() {
        // The field is read once into a local, so a concurrent setHyEnv(null) between the check
        // and the return cannot yield null.
        IHyEnv env = hyEnv;
        return env == null ? DEFAULT_ENV : env;
    }
}
