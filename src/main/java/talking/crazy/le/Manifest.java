package talking.crazy.le;

/** Permission name constants of this app.
 *
 */
public final class Manifest 
{
	public static final class permission 
    {
        /**
         * Package-prefixed permission name, as GCM requires for this app's messages.
         */
        public final static java.lang.String C2D_MESSAGE = "talking.crazy.le.permission.C2D_MESSAGE";
    }
}
