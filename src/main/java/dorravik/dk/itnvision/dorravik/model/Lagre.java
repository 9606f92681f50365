/*
 * Holds one private String, lagernavn, with no accessors or constructor.
 */
package dorravik.dk.itnvision.dorravik.model;

public class Lagre {
    private String lagernavn;

}
