// Stand-in for the OAID SDK's id-type config (stdid.StdIdConfig of com.oplus.stdid.sdk).
package stdid;

public final class StdIdConfig {
    public static final int TYPE_OAID = 1;
    public static final int TYPE_VAID = 2;
    public static final int TYPE_AAID = 4;
    public static final int ID_TYPES = TYPE_OAID | TYPE_VAID | TYPE_AAID;

    private StdIdConfig() {
    }
}
