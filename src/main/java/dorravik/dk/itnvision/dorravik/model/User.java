/*
 * Plain mutable data holder for a user record, with each private field read and overwritten
 * through a getter and setter pair that does no checks or conversion. It holds strings such as
 * bruger, password, cvr, the two tokens, navn and Warehouse, several boolean flags, and one int,
 * system. Until a setter runs, strings are null, flags are false and system is 0.
 */
package dorravik.dk.itnvision.dorravik.model;

public class User {

    private String bruger;
    private String password;
    private String cvr;
    private boolean freeLocations;
    private boolean hasLocations;
    /**
     * system is a plain int with no range check, so any value given to setSystem is kept as is.
     */
    private int system;
    private String appToken;
    private String myToken;
    private boolean modtag;
    private boolean pluk;
    private boolean status;
    private boolean varians;
    private boolean tilgang;
    private String navn;
    /**
     * Warehouse and WarehouseMove start with a capital letter, so their setters assign them
     * without this; the lower-case parameter names already differ from the field names.
     */
    private String Warehouse;
    private boolean hasPalleSystem;
    private boolean WarehouseMove;


    public boolean isWarehouseMove() {
        return WarehouseMove;
    }

    public void setWarehouseMove(boolean warehouseMove) {
        WarehouseMove = warehouseMove;
    }

    /**
     * The boolean getters put is in front of the full field name, so this one is named
     * isHasPalleSystem, and isHasLocations follows the same pattern.
     */
    public boolean isHasPalleSystem() {
        return hasPalleSystem;
    }

    public void setHasPalleSystem(boolean hasPalleSystem) {
        this.hasPalleSystem = hasPalleSystem;
    }

    public String getBruger() {
        return bruger;
    }

    public void setBruger(String bruger) {
        this.bruger = bruger;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Keeps the given string reference exactly as passed, with no validation; passing null makes
     * getPassword return null.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getCvr() {
        return cvr;
    }

    public void setCvr(String cvr) {
        this.cvr = cvr;
    }

    public boolean isFreeLocations() {
        return freeLocations;
    }

    public void setFreeLocations(boolean freeLocations) {
        this.freeLocations = freeLocations;
    }

    public boolean isHasLocations() {
        return hasLocations;
    }

    public void setHasLocations(boolean hasLocations) {
        this.hasLocations = hasLocations;
    }

    public int getSystem() {
        return system;
    }

    public void setSystem(int system) {
        this.system = system;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getMyToken() {
        return myToken;
    }

    public void setMyToken(String myToken) {
        this.myToken = myToken;
    }

    public boolean isModtag() {
        return modtag;
    }

    public void setModtag(boolean modtag) {
        this.modtag = modtag;
    }

    public boolean isPluk() {
        return pluk;
    }

    public void setPluk(boolean pluk) {
        this.pluk = pluk;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean isVarians() {
        return varians;
    }

    public void setVarians(boolean varians) {
        this.varians = varians;
    }

    public boolean isTilgang() {
        return tilgang;
    }

    public void setTilgang(boolean tilgang) {
        this.tilgang = tilgang;
    }

    public String getNavn() {
        return navn;
    }

    public void setNavn(String navn) {
        this.navn = navn;
    }

    public String getWarehouse() {
        return Warehouse;
    }

    public void setWarehouse(String warehouse) {
        Warehouse = warehouse;
    }
}
