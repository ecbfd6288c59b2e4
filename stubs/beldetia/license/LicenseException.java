// Stand-in that replaces the outside toolkit's licence exception: a plain unchecked exception.
package beldetia.license;

public class LicenseException extends RuntimeException {
    public LicenseException(String message) {
        super(message);
    }
}
