/*
 * Declares an empty final class in the app's package, with no fields or methods.
 */
package dalleBex.feng.gao;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
