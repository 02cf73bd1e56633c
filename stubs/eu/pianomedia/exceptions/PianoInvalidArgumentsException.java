// Stand-in for Piano's exception for a call with missing arguments.
package eu.pianomedia.exceptions;

public class PianoInvalidArgumentsException extends Exception {
    public PianoInvalidArgumentsException(String message) {
        super(message);
    }
}
