package ecc;

/**
 * Public point of an EC key as its X and Y coordinates (32 bytes each for P-256), filled by
 * EcdhHelper.derivePublicPoint.
 */
public class EcKeyPair {
    private byte[] x;
    private byte[] y;

    public byte[] getX() {
        return x;
    }

    public void setX(byte[] x) {
        this.x = x;
    }

    public byte[] getY() {
        return y;
    }

    public void setY(byte[] y) {
        this.y = y;
    }
}
