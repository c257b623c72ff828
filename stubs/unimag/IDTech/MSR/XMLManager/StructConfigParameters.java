/*
 * Stand-in for the vendor's uniMag audio-jack reader SDK, which no package registry serves.
 * Written from its callers in this project; the app only names this type.
 */
package IDTech.MSR.XMLManager;

/**
 * Reader audio settings found by an auto-configuration. The stand-in reader needs none.
 */
public class StructConfigParameters {
}
