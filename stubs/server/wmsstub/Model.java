/*
 * Model: part of the stand-in for the app's WMS web server, for tests and local runs; not part of the app.
 * It holds the in-memory state: the users and, per cvr, the products, warehouses, stock and orders, loaded from the
 * data file; and the lookups and stock bookings the calls share.
 */
package wmsstub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

/** The stand-in's in-memory state, read from the data file (wms-data.json); field names are the file's keys. */
class Model {
    String version;
    int apkDownloads;
    List<User> users = new ArrayList<>();
    Map<String, Tenant> tenants = new LinkedHashMap<>();

    static class User {
        String bruger, password, cvr, appToken, myToken, navn, Warehouse;
        int system;
        boolean freeLocations, hasLocations, modtag, pluk, status, varians, tilgang, hasPalleSystem, WarehouseMove;
    }

    static class Tenant {
        String name;
        boolean freeLocations; // GetProductLocations returns every location of the warehouse (the call names no user)
        List<String> suppliers = new ArrayList<>();
        List<Wh> warehouses = new ArrayList<>();
        List<Prod> products = new ArrayList<>();
        List<Batch> batches = new ArrayList<>();
        List<Reg> registrations = new ArrayList<>();
        List<Stock> stock = new ArrayList<>();
        List<Sampluk> sampluk = new ArrayList<>();
        List<PickOrder> pickOrders = new ArrayList<>();
        List<Po> purchaseOrders = new ArrayList<>();
        List<MoveOrder> moveOrders = new ArrayList<>();
        // receipt log: GemData(Palle), AddToLocation, UpdateReceivingList/AddReceivingListOnStock
        List<JsonObject> receipts = new ArrayList<>();
        Map<String, Signature> signatures = new LinkedHashMap<>(); // by order number
    }

    static class Wh {
        String name;
        List<Loc> locations = new ArrayList<>();
    }

    static class Loc {
        String name;
        boolean pick;
    }

    static class Prod {
        String varenr, varenavn, stregkode, colliStregkode, palleStregkode;
        double colliAntal, palleAntal, weight;
        boolean hasBatch, hasSerienr;
        Integer pris;
        List<Var> variants = new ArrayList<>();
    }

    static class Var {
        long lbn;
        String VarianceOne, VarianceTwo, Barcode;
    }

    static class Batch {
        String varenr, batch, expiry;
    }

    static class Reg {
        String lager, lokation, varenr, var1, var2;
        double max;
    }

    static class Stock {
        String lager, lokation, varenr, var1, var2, batch;
        double qty;
    }

    static class Sampluk {
        String varenr, ekstraVare;
        double antal;
    }

    static class PickOrder {
        String OrderNr, OrderCustomer, lager, lockedBy;
        boolean finished;
        List<PickLine> lines = new ArrayList<>();
        List<Pick> picks = new ArrayList<>();
    }

    static class PickLine {
        long lbn, wmsorderlinier_lbn, parent_lbn;
        int linienr;
        String varenr, var1, var2, lokation, batchnr, SamleID, IncludeID;
        double antal, picked;
        boolean IsBatchDefined;
    }

    static class Pick {
        String varenr, var1, var2, lokation, batch, expiry, by;
        double qty;
        long lbn;
    }

    static class Po {
        String bestilno, supplier, lager;
        boolean closed;
        List<PoLine> lines = new ArrayList<>();
    }

    static class PoLine {
        long receiving_lbn, receivingplan_lbn;
        String varenr, var1, var2, lokation, batchnr;
        double antal, received;
    }

    static class MoveOrder {
        int Number;
        String FromWarehouseName, ToWarehouseName, terminal;
        boolean IsConcession, finished;
        List<MoveLine> lines = new ArrayList<>();
    }

    static class MoveLine {
        long lbn;
        String ProductNo, Var1, Var2, Batch, Location;
        int LocationOrder, ScanOrder;
        double Qty, Picked;
        boolean HasSN;
    }

    static class Signature {
        String contactName, at;
        int bytes;
        boolean png;
    }

    static Model load(String path) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            Model m = new Gson().fromJson(text, Model.class);
            for (Map.Entry<String, Tenant> e : m.tenants.entrySet()) {
                check(e.getKey(), e.getValue());
            }
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("WMS stand-in: cannot load data file " + Paths.get(path).toAbsolutePath()
                    + ": " + e, e);
        }
    }

    /** Fails loudly on data the app could not use (unknown products, batches without expiry). */
    private static void check(String cvr, Tenant t) {
        for (PickOrder o : t.pickOrders) {
            for (PickLine l : o.lines) {
                need(t, l.varenr, cvr + " order " + o.OrderNr);
            }
        }
        for (Po o : t.purchaseOrders) {
            for (PoLine l : o.lines) {
                need(t, l.varenr, cvr + " PO " + o.bestilno);
            }
        }
        for (Stock s : t.stock) {
            need(t, s.varenr, cvr + " stock");
        }
        for (MoveOrder o : t.moveOrders) {
            for (MoveLine l : o.lines) {
                need(t, l.ProductNo, cvr + " move order " + o.Number);
                if (!blank(l.Batch) && expiry(t, l.ProductNo, l.Batch) == null) {
                    throw new IllegalStateException("move line " + l.lbn + ": batch " + l.Batch
                            + " has no expiry in batches");
                }
            }
        }
    }

    private static void need(Tenant t, String varenr, String where) {
        if (prod(t, varenr) == null) throw new IllegalStateException(where + ": unknown product " + varenr);
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** "Ingen varians", "" and null all mean "no variant". */
    static String nv(String v) {
        return blank(v) || v.trim().equalsIgnoreCase("Ingen varians") ? null : v.trim();
    }

    /** "Ingen lokation", "" and null all mean "no location". */
    static String nl(String l) {
        return blank(l) || l.trim().equalsIgnoreCase("Ingen lokation") ? "" : l.trim();
    }

    static boolean eq(String a, String b) {
        return a == null ? b == null : b != null && a.equalsIgnoreCase(b);
    }

    /** Variant match where a null on either side matches anything. */
    static boolean varMatch(String a1, String a2, String b1, String b2) {
        return (nv(a1) == null || nv(b1) == null || eq(nv(a1), nv(b1)))
                && (nv(a2) == null || nv(b2) == null || eq(nv(a2), nv(b2)));
    }

    static Prod prod(Tenant t, String varenr) {
        if (varenr == null) return null;
        for (Prod p : t.products) {
            if (p.varenr.equalsIgnoreCase(varenr.trim())) return p;
        }
        return null;
    }

    static Wh wh(Tenant t, String name) {
        for (Wh w : t.warehouses) {
            if (w.name.equalsIgnoreCase(name == null ? "" : name.trim())) return w;
        }
        return null;
    }

    static Loc loc(Wh w, String name) {
        if (w != null) {
            for (Loc l : w.locations) {
                if (l.name.equalsIgnoreCase(name.trim())) return l;
            }
        }
        return null;
    }

    static String expiry(Tenant t, String varenr, String batch) {
        if (blank(batch)) return null;
        for (Batch b : t.batches) {
            if (b.varenr.equalsIgnoreCase(varenr) && b.batch.equals(batch.trim())) return b.expiry;
        }
        return null;
    }

    static void addBatch(Tenant t, String varenr, String batch, String expiry) {
        if (blank(batch) || expiry(t, varenr, batch) != null) return;
        Batch b = new Batch();
        b.varenr = varenr;
        b.batch = batch.trim();
        b.expiry = expiry;
        t.batches.add(b);
    }

    static boolean stockKey(Stock s, String lager, String lok, String varenr, String v1, String v2, String batch) {
        return eq(s.lager, lager) && eq(nl(s.lokation), nl(lok)) && s.varenr.equalsIgnoreCase(varenr)
                && eq(nv(s.var1), nv(v1)) && eq(nv(s.var2), nv(v2))
                && eq(blank(s.batch) ? null : s.batch, blank(batch) ? null : batch.trim());
    }

    /** stock += qty at exactly this key (a new row when there is none). */
    static void addStock(Tenant t, String lager, String lok, String varenr, String v1, String v2, String batch,
            double qty) {
        for (Stock s : t.stock) {
            if (stockKey(s, lager, lok, varenr, v1, v2, batch)) {
                s.qty += qty;
                return;
            }
        }
        Stock s = new Stock();
        s.lager = lager == null ? "" : lager.trim();
        s.lokation = nl(lok);
        s.varenr = varenr;
        s.var1 = nv(v1);
        s.var2 = nv(v2);
        s.batch = blank(batch) ? null : batch.trim();
        s.qty = qty;
        t.stock.add(s);
    }

    /**
     * stock -= qty: from the rows matching what is given (blank location/batch = any), first expiry first; what is
     * missing goes negative.
     */
    static void takeStock(Tenant t, String lager, String lok, String varenr, String v1, String v2, String batch,
            double qty) {
        List<Stock> rows = new ArrayList<>();
        for (Stock s : t.stock) {
            if (eq(s.lager, lager) && s.varenr.equalsIgnoreCase(varenr) && varMatch(s.var1, s.var2, v1, v2)
                    && (nl(lok).isEmpty() || eq(nl(s.lokation), nl(lok)))
                    && (blank(batch) || batch.trim().equals(s.batch))) {
                rows.add(s);
            }
        }
        // "null" sorts after dates
        rows.sort(Comparator.comparing((Stock s) -> String.valueOf(expiry(t, s.varenr, s.batch))));
        for (Stock s : rows) {
            double take = Math.min(qty, Math.max(0, s.qty));
            s.qty -= take;
            qty -= take;
        }
        if (qty > 0) {
            if (!rows.isEmpty()) rows.get(0).qty -= qty;
            else addStock(t, lager, lok, varenr, v1, v2, batch, -qty);
        }
    }
}
