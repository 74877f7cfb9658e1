package jp.ne.taldadex.comst;

/**
 * Holds the push-message permission name, prefixed with the package name.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Allows an application to receive push messages.
         */
        public static final String C2D_MESSAGE="jp.ne.taldadex.comst.permission.C2D_MESSAGE";
    }
}
