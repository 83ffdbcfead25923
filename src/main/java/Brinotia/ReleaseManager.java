package Brinotia;

/** Owns the release conditions of held resources. */
public class ReleaseManager {
}
