package Brinotia;

import java.io.ByteArrayOutputStream;

/**
 * The output a cipher engine has produced and not yet handed out.
 */
final class GradientSample {
    final ByteArrayOutputStream pending = new ByteArrayOutputStream();
}
