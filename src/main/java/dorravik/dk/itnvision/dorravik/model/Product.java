/*
 * Holds one product line as exchanged through Gson: identifier longs, varenr and varenavn, several
 * barcode strings, quantity doubles, location, batch and country fields, and a list of Variance
 * entries. Two getters, getLokation and getBatchnr, turn a null field into an empty string; every
 * other accessor returns its field as stored. The lokation field has two accessor pairs, so
 * getLokation and getLocation differ only in how they treat null.
 */
package dorravik.dk.itnvision.dorravik.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Product {
    /**
     * Long ids default to 0 when absent from the JSON, so 0 cannot be told apart from a missing
     * value.
     */
    private long lbn;
    private long parent_lbn;
    private double antal;
    /**
     * The annotation names the same key as the field, so it does not change the mapping.
     */
    @SerializedName("varenr")
    private String varenr;
    private String varenavn;
    private String serienr;
    private String stregkode;
    private String colliStregkode;
    private String palleStregkode;
    private String SamleID;
    private String IncludeID;
    private double palleAntal;
    private double colliIndAntal;
    private double colliUdAntal;
    private double plukket;
    private double pluknummer;
    private String lokation;
    private String batchnr;
    private String batch_ExpDate;
    private double weight;
    private String countryofbirth;
    private String countryoffattening;
    private String countryofslaughter;
    private String countryofcutting;
    private long receiving_lbn;
    private long receivingplan_lbn;
    private long wmsorderlinier_lbn;
    private boolean IsBatchDefined;
    /**
     * __type is kept and exposed as a plain String; nothing here branches on it.
     */
    private String __type;

    /**
     * May be null if the JSON has no Variances entry; getVariances returns the list itself, not a
     * copy.
     */
    private List<Variance> Variances;


    private int linienr;
    private String lager;
    private boolean hasBatch;
    private boolean hasSerienr;

    /**
     * Integer rather than int, so pris can be null; unboxing getPris() into an int then throws
     * NullPointerException.
     */
    private Integer pris;

    /**
     * Returns an empty string when lokation is null, so callers can compare or concatenate without
     * a null check; getLocation below returns the raw field instead.
     */
    public String getLokation() {
        return lokation==null ? "" : lokation;
    }

    /**
     * Writes the same field as setLocation; the last call of either wins.
     */
    public void setLokation(String lokation) {
        this.lokation = lokation;
    }

    public long getReceiving_lbn() {
        return receiving_lbn;
    }

    public void setReceiving_lbn(long receiving_lbn) {
        this.receiving_lbn = receiving_lbn;
    }

    public long getReceivingplan_lbn() {
        return receivingplan_lbn;
    }

    public void setReceivingplan_lbn(long receivingplan_lbn) {
        this.receivingplan_lbn = receivingplan_lbn;
    }

    public long getWmsorderlinier_lbn() {
        return wmsorderlinier_lbn;
    }

    public void setWmsorderlinier_lbn(long wmsorderlinier_lbn) {
        this.wmsorderlinier_lbn = wmsorderlinier_lbn;
    }

    public boolean isBatchDefined() {
        return IsBatchDefined;
    }

    public void setBatchDefined(boolean batchDefined) {
        IsBatchDefined = batchDefined;
    }

    public String get__type() {
        return __type;
    }

    public void set__type(String __type) {
        this.__type = __type;
    }

    public String getVarenr() {
        return varenr;
    }

    public void setVarenr(String varenr) {
        this.varenr = varenr;
    }

    public String getVarenavn() {
        return varenavn;
    }

    public void setVarenavn(String varenavn) {
        this.varenavn = varenavn;
    }

    /**
     * antal and plukket are independent doubles; nothing here keeps plukket at or below antal.
     */
    public double getAntal() {
        return antal;
    }

    public void setAntal(double antal) {
        this.antal = antal;
    }

    public String getStregkode() {
        return stregkode;
    }

    public void setStregkode(String stregkode) {
        this.stregkode = stregkode;
    }

    /**
     * hasBatch and IsBatchDefined are separate flags with separate setters; setting one does not
     * change the other.
     */
    public boolean isHasBatch() {
        return hasBatch;
    }

    public void setHasBatch(boolean hasBatch) {
        this.hasBatch = hasBatch;
    }

    /**
     * Like getLokation, maps a null batchnr to an empty string, while setBatchnr stores null as
     * given.
     */
    public String getBatchnr() {
        return batchnr==null ? "" : batchnr;
    }

    public void setBatchnr(String batchnr) {
        this.batchnr = batchnr;
    }

    public boolean isHasSerienr() {
        return hasSerienr;
    }

    public void setHasSerienr(boolean hasSerienr) {
        this.hasSerienr = hasSerienr;
    }

    public String getSerienr() {
        return serienr;
    }

    public void setSerienr(String serienr) {
        this.serienr = serienr;
    }

    public double getPlukket() {
        return plukket;
    }

    public void setPlukket(double plukket) {
        this.plukket = plukket;
    }

    public String getColliStregkode() {
        return colliStregkode;
    }

    public void setColliStregkode(String colliStregkode) {
        this.colliStregkode = colliStregkode;
    }

    public double getColliIndAntal() {
        return colliIndAntal;
    }

    public void setColliIndAntal(double colliIndAntal) {
        this.colliIndAntal = colliIndAntal;
    }

    public double getColliUdAntal() {
        return colliUdAntal;
    }

    public void setColliUdAntal(double colliUdAntal) {
        this.colliUdAntal = colliUdAntal;
    }

    public String getPalleStregkode() {
        return palleStregkode;
    }

    public void setPalleStregkode(String palleStregkode) {
        this.palleStregkode = palleStregkode;
    }

    public double getPalleAntal() {
        return palleAntal;
    }

    public void setPalleAntal(double palleAntal) {
        this.palleAntal = palleAntal;
    }

    public double getPluknummer() {
        return pluknummer;
    }

    public void setPluknummer(double pluknummer) {
        this.pluknummer = pluknummer;
    }

    /**
     * Returns lokation unchanged, so it can return null where getLokation would return an empty
     * string.
     */
    public String getLocation() {
        return lokation;
    }

    /**
     * Alias of setLokation, writing the same field.
     */
    public void setLocation(String location) {
        this.lokation = location;
    }

    /**
     * lbn and parent_lbn are plain longs; nothing here links a product to a parent object.
     */
    public long getLbn() {
        return lbn;
    }

    public void setLbn(long lbn) {
        this.lbn = lbn;
    }

    /**
     * linienr is an int, unlike the long id fields.
     */
    public int getLinienr() {
        return linienr;
    }

    public void setLinienr(int linienr) {
        this.linienr = linienr;
    }

    public String getLager() {
        return lager;
    }

    public void setLager(String lager) {
        this.lager = lager;
    }

    /**
     * The four country fields are independent strings, each null until set.
     */
    public String getCountryofbirth() {
        return countryofbirth;
    }

    public void setCountryofbirth(String countryofbirth) {
        this.countryofbirth = countryofbirth;
    }

    public Integer getPris() {
        return pris;
    }

    public void setPris(Integer pris) {
        this.pris = pris;
    }

    public String getCountryoffattening() {
        return countryoffattening;
    }

    public void setCountryoffattening(String countryoffattening) {
        this.countryoffattening = countryoffattening;
    }

    public String getCountryofslaughter() {
        return countryofslaughter;
    }

    public void setCountryofslaughter(String countryofslaughter) {
        this.countryofslaughter = countryofslaughter;
    }

    public String getCountryofcutting() {
        return countryofcutting;
    }

    public void setCountryofcutting(String countryofcutting) {
        this.countryofcutting = countryofcutting;
    }

    /**
     * weight defaults to 0.0 when unset.
     */
    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }


    /**
     * Returns the stored list or null; changes to the returned list change this product.
     */
    public List<Variance> getVariances() {
        return Variances;
    }

    public void setVariances(List<Variance> variances) {
        Variances = variances;
    }




    public long getParent_lbn() {
        return parent_lbn;
    }

    public void setParent_lbn(long parent_lbn) {
        this.parent_lbn = parent_lbn;
    }

    public String getSamleID() {
        return SamleID;
    }

    public void setSamleID(String samleID) {
        SamleID = samleID;
    }

    public String getIncludeID() {
        return IncludeID;
    }

    public void setIncludeID(String includeID) {
        IncludeID = includeID;
    }

    /**
     * batch_ExpDate stays a String; no date parsing or format check happens in this class.
     */
    public String getBatch_ExpDate() {
        return batch_ExpDate;
    }

    public void setBatch_ExpDate(String batch_ExpDate) {
        this.batch_ExpDate = batch_ExpDate;
    }
}
