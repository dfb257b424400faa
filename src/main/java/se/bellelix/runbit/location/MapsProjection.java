package se.bellelix.runbit.location;

/**
 * Object containing methods for conversion from different projections
 */
public class MapsProjection {

    /**
     * Return the scale of a latitude to convert from pixel to meters
     * @param lat latitude value
     * @return (Double) Scale for latitude
     */
    public static Double latitudeScale(Double lat) {
        // The cosine shrinks toward the poles, so the scale grows without bound near ±90 degrees;
        // the zoom is fixed at 14 here.
        Double scale = Math.pow(2, 14);
        Double scaleBits = 256.0 / (Math.cos(lat * Math.PI / 180) * 4.0075E7 / scale);
        return scaleBits * 5.0;
    }

    /**
     * Return the latitude converted from the value pixelY
     * @param y0 pixelY value
     * @param level - zoom level
     * @return (Double) Latitude converted from pixelY
     */
    public static Double pixelYToLat(double y0, int level) {
        // Tile width is fixed at 256 here, so this inverts latToPixelY only when imgWidth is 256.
        Double maxY = Math.pow(2, level) * 256.0;
        Double myBitWorld = maxY / (2.0 * Math.PI);
        Double value = (y0 - maxY * 0.5) / (-myBitWorld);
        Double latRadians = Math.atan(Math.exp(value)) * 2.0 - (Math.PI / 2); // M_PI_2 = PI/2
        return latRadians * 180 / Math.PI;
    }

    /**
     * Return pixelX converted from value longitude
     * @param lng longitude value
     * @param imgWidth width of image
     * @param level zoom level
     * @return (Double) pixelX converted from value lng
     */
    public static Double lngToPixelX(Double lng, int imgWidth, int level) {
        Double bitWorld = imgWidth * Math.pow(2, level);
        Double myBitWorld = bitWorld / (2.0 * Math.PI);
        // The offset is negative, so subtracting it adds half the world: level 0, width 256, lng 0
        // gives 128.
        Double myBitWorldOffset = -bitWorld / 2.0;
        return (myBitWorld * Math.toRadians(lng)) - myBitWorldOffset;
    }

    /**
     * Return pixelY converted from latitude value
     * @param lat - latitude value
     * @param imgWidth - width of image
     * @param level - zoom level
     * @return (Double) pixelY converted from value latitude
     */
    public static Double latToPixelY(Double lat, int imgWidth, int level) {
        Double bitWorld = imgWidth * Math.pow(2, level);
        Double myBitWorld = bitWorld / (2.0 * Math.PI);
        Double myBitWorldOffset = bitWorld / 2.0;
        Double latRadian = Math.toRadians(lat);
        Double a = myBitWorld / 2.0;
        // This is not finite at ±90 degrees, where either the denominator or the log argument
        // becomes zero.
        Double b = Math.log((Math.sin(latRadian) + 1) / (1 - Math.sin(latRadian)));
        Double c = myBitWorldOffset;
        // Negated so y grows southward; latitude 0 maps to half the world width.
        return ((a * b) - c) * -1.0;
    }

    /**
     * Return the longitude converted from the value pixelX
     * @param x0 pixelX value
     * @param level zoom level
     * @return (Double) longitude value
     */
    public static Double pixelXToLng(double x0, int level) {
        Double bitWorld = Math.pow(2, level) * 256.0;
        Double bitWorldPerDegree = bitWorld / 360.0;
        Double myBitWorldTmp = bitWorld * 0.5;
        return (x0 - myBitWorldTmp) / bitWorldPerDegree;
    }

}
