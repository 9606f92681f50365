/*
 * Holds product data with a list of inner Variance entries, each carrying two variance values and
 * a barcode. GetFirstVariances and GetSecondVariances turn that list into choices in two steps:
 * first the distinct varians1 values, then the distinct varians2 values paired with one chosen
 * varians1. Both keep first-seen order and return an empty list when Variances is null.
 */
package dorravik.dk.itnvision.dorravik.model;

import java.util.ArrayList;

public class ProductInfo {
    private String varenr;
    private String beskriv;
    private String barkode;
    private double split;
    private String pallestregkode;
    private double palleantal;
    private double udantal;
    private ArrayList<Variance> Variances;
    private String id;

    /**
     * Walks the list once, adding each varians1 not already present; contains makes this quadratic
     * in the list size. Example: (A,x), (A,y), (B,x) gives [A, B]. A null varians1 is added once
     * like any other value.
     */
    public ArrayList<String> GetFirstVariances() {
        ArrayList<String> arrayList = new ArrayList<>();
        if (getVariances() != null) {
            for (Variance variance : getVariances()) {
                if (!arrayList.contains(variance.getVarians1())) {
                    arrayList.add(variance.getVarians1());
                }
            }
        }
        return arrayList;
    }
    /**
     * Keeps entries whose varians1 equals firstVariance, then drops repeated varians2 values. With
     * the example above, "A" gives [x, y] and "C" gives an empty list. Every entry's varians1 must
     * be non-null, since equals is called on it; a null firstVariance matches nothing.
     */
    public ArrayList<String> GetSecondVariances(String firstVariance) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (getVariances() != null) {
            for (Variance variance : getVariances()) {
                if (!variance.getVarians1().equals(firstVariance)) {
                    continue;
                }
                if (!arrayList.contains(variance.getVarians2())) {
                    arrayList.add(variance.getVarians2());
                }
            }
        }
        return arrayList;
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing ProductInfo when created
     * with new.
     */
    public class Variance {
        private String varenr;
        private String varians1;
        private String varians2;
        private String barcode;

        public String getVarenr() {
            return varenr;
        }

        public void setVarenr(String varenr) {
            this.varenr = varenr;
        }

        public String getVarians1() {
            return varians1;
        }

        public void setVarians1(String varians1) {
            this.varians1 = varians1;
        }

        public String getVarians2() {
            return varians2;
        }

        public void setVarians2(String varians2) {
            this.varians2 = varians2;
        }

        public String getBarcode() {
            return barcode;
        }

        public void setBarcode(String barcode) {
            this.barcode = barcode;
        }
    }

    public String getVarenr() {
        return varenr;
    }

    public void setVarenr(String varenr) {
        this.varenr = varenr;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBeskriv() {
        return beskriv;
    }

    public void setBeskriv(String beskriv) {
        this.beskriv = beskriv;
    }

    public String getBarkode() {
        return barkode;
    }

    public void setBarkode(String barkode) {
        this.barkode = barkode;
    }

    public double getSplit() {
        return split;
    }

    public void setSplit(double split) {
        this.split = split;
    }

    public String getPallestregkode() {
        return pallestregkode;
    }

    public void setPallestregkode(String pallestregkode) {
        this.pallestregkode = pallestregkode;
    }

    public double getPalleantal() {
        return palleantal;
    }

    public void setPalleantal(double palleantal) {
        this.palleantal = palleantal;
    }

    public double getUdantal() {
        return udantal;
    }

    public void setUdantal(double udantal) {
        this.udantal = udantal;
    }

    /**
     * Returns the stored list itself, which may be null; both lookup methods guard against that
     * null.
     */
    public ArrayList<Variance> getVariances() {
        return Variances;
    }

    public void setVariances(ArrayList<Variance> variances) {
        Variances = variances;
    }


}
