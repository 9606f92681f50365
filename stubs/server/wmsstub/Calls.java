/*
 * Calls: part of the stand-in for the app's WMS web server, for tests and local runs; not part of the app.
 * It holds the calls the app makes (login, picking, receiving, stock on locations, warehouse moves, the receipt and
 * the update download), registered by the names the app uses; each answers in the shape the app reads.
 */
package wmsstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import wmsstub.Model.*;
import wmsstub.WmsServer.Bad;
import wmsstub.WmsServer.Req;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.*;

import static wmsstub.Model.*;

/** The app's WMS calls and the receipt PDF, each computed from the state and the request. */
final class Calls {
    private Calls() { }

    static void register() {
        Map<String, WmsServer.Call> g = WmsServer.GET, p = WmsServer.POST;
        p.put("login", Calls::login);
        p.put("logindefaults", Calls::loginDefaults);
        g.put("getversion", r -> {
            if (!"dorravik_v2".equals(r.q("app"))) throw new Bad(404, "unknown app");
            return s().version == null ? "" : s().version;
        });
        g.put("/dorravik.apk", r -> {
            s().apkDownloads++;
            return new WmsServer.Raw(Extras.apk(), "application/vnd.android.package-archive");
        });
        g.put("syncproducts", Calls::syncProducts);
        g.put("getpickorders", Calls::pickOrders);
        g.put("getsamplukproducts", r -> t(r.q("cvr")).sampluk);
        g.put("checkorderstatus", r -> mayPick(t(r.q("cvr")), r.q("cvr"), r.q("username"), r.q("ordernr")) != null);
        p.put("registerterminal", Calls::registerTerminal);
        g.put("getorderpickproducts", Calls::orderLines);
        g.put("getorderdata", r -> {
            PickOrder o = order(t(r.q("cvr")), r.q("ordrenr"));
            return o.OrderNr + " - " + o.OrderCustomer;
        });
        g.put("getbatchlocations", Calls::batchLocations);
        p.put("finishandupdateordercontinue", r -> finishPick(r, false));
        p.put("finishandupdateorder", r -> finishPick(r, true));
        p.put("savewmssignature", Calls::saveSignature);
        g.put("/wms/follownote/follownote_receipt.aspx", Calls::receipt);
        p.put("/wms/follownote/follownote_receipt.aspx", Calls::receipt);
        g.put("getsuppliers", r -> t(r.q("cvr")).suppliers);
        g.put("getwarehouses", r -> {
            List<String> out = new ArrayList<>();
            for (Wh w : t(r.q("cvr")).warehouses) {
                out.add(w.name);
            }
            return out;
        });
        g.put("checkforpurchaseorderorreceivinglist", Calls::purchaseOrder);
        p.put("updatereceivinglist", r -> receive(r, false));
        p.put("addreceivinglistonstock", r -> receive(r, true));
        g.put("getproductlocations", r -> locations(r, true));
        g.put("getnotregisteredlocations", r -> locations(r, false));
        g.put("getfilteredproducts", Calls::filteredProducts);
        g.put("getproductinfo", r -> Extras.productInfo(t(r.q("cvr")), r.q("code")));
        p.put("regmaxtolocation", Calls::regMax);
        p.put("addtolocation", Calls::addToLocation);
        g.put("getmodtagvarer", r -> {
            List<Object> out = new ArrayList<>();
            for (Prod x : t(r.q("cvr")).products) {
                out.add(product(x, null, null));
            }
            return m("d", out);
        });
        p.put("gemdata", r -> gem(r, false));
        p.put("gemdatapalle", r -> gem(r, true));
        g.put("warehousemovetobepickedorders", Calls::moveOrders);
        p.put("warehousemoveregisterterminal", Calls::moveRegister);
        g.put("warehousemoveorderlines", Calls::moveLines);
    }

    static Model s() {
        return WmsServer.state;
    }

    /** A JSON object from key/value pairs; null values are left out. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) out.put((String) kv[i], kv[i + 1]);
        }
        return out;
    }

    static Tenant t(String cvr) {
        Tenant t = cvr == null ? null : s().tenants.get(cvr.trim());
        if (t == null) throw new Bad(400, "unknown cvr: " + cvr);
        return t;
    }

    /**
     * The active user of that cvr, by user name (bruger) or display name (navn): the pick upload sends pref
     * user_name.
     */
    static User user(String cvr, String name) {
        if (name != null && cvr != null) {
            for (User u : s().users) {
                if (u.status && u.cvr.equals(cvr.trim()) && (eq(u.bruger, name.trim()) || eq(u.navn, name.trim()))) {
                    return u;
                }
            }
        }
        return null;
    }

    static JsonObject publicUser(User u) {
        JsonObject o = WmsServer.GSON.toJsonTree(u).getAsJsonObject();
        o.remove("password");
        return o;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e != null && !e.isJsonNull() && !e.isJsonPrimitive()) throw new Bad(400, k + " must be a value");
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double dbl(JsonObject o, String k) {
        String v = str(o, k);
        return blank(v) ? 0 : Req.num(v, k);
    }

    /** The body's array of objects k (the tv lines). */
    static List<JsonObject> array(Req r, String k) {
        JsonElement e = r.body().get(k);
        if (e == null || !e.isJsonArray()) throw new Bad(400, k + " must be an array");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) {
            if (x.isJsonObject()) out.add(x.getAsJsonObject());
            else throw new Bad(400, k + " holds a non-object");
        }
        return out;
    }

    /** (VarianceOne, VarianceTwo) of Variances[0], "Ingen varians" as null. */
    static String[] variance(JsonObject o) {
        JsonElement v = o.get("Variances");
        if (v == null || v.isJsonNull() || (v.isJsonArray() && v.getAsJsonArray().size() == 0)) return new String[2];
        JsonArray a = v.isJsonArray() ? v.getAsJsonArray() : null;
        if (a == null || !a.get(0).isJsonObject()) throw new Bad(400, "Variances must be an array of objects");
        return new String[]{nv(str(a.get(0).getAsJsonObject(), "VarianceOne")),
                nv(str(a.get(0).getAsJsonObject(), "VarianceTwo"))};
    }

    private static final String[] DATES = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "dd-MM-yyyy",
            "EEE MMM dd HH:mm:ss zzz yyyy"};

    /**
     * A date as the app sends it (yyyy-MM-dd[ HH:mm:ss], dd-MM-yyyy, Date.toString()) as yyyy-MM-dd; blank gives
     * null.
     */
    static String date(String text) {
        if (blank(text)) return null;
        for (String f : DATES) {
            SimpleDateFormat in = new SimpleDateFormat(f, Locale.US);
            in.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = in.parse(text.trim(), pos);
            if (d != null && pos.getIndex() == text.trim().length()) {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
            }
        }
        throw new Bad(400, "bad date: " + text);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Variances of a line: [] without a variant, else the catalogue's variant (with lbn and Barcode). */
    static List<Object> variances(Prod p, String v1, String v2) {
        if (nv(v1) == null && nv(v2) == null) return new ArrayList<>();
        for (Var v : p.variants) {
            if (eq(nv(v.VarianceOne), nv(v1)) && eq(nv(v.VarianceTwo), nv(v2))) return Collections.singletonList(v);
        }
        return Collections.singletonList(m("VarianceOne", v1, "VarianceTwo", v2, "lbn", 0));
    }

    /** model/Product.java's shape, catalogue part. */
    static Map<String, Object> product(Prod p, String v1, String v2) {
        return m("varenr", p.varenr, "varenavn", p.varenavn, "stregkode", p.stregkode,
                "colliStregkode", p.colliStregkode, "colliIndAntal", p.colliAntal, "colliUdAntal", p.colliAntal,
                "palleStregkode", p.palleStregkode, "palleAntal", p.palleAntal, "hasBatch", p.hasBatch,
                "hasSerienr", p.hasSerienr, "pris", p.pris, "weight", p.weight, "antal", 0.0, "plukket", 0.0,
                "Variances", variances(p, v1, v2));
    }

    /** Adds an entry to the tenant's receipt log. */
    static void log(Tenant t, Object... kv) {
        Map<String, Object> e = m(kv);
        e.put("at", now());
        t.receipts.add(WmsServer.GSON.toJsonTree(e).getAsJsonObject());
    }

    static Object login(Req r) {
        String name = str(r.body(), "username"), pw = str(r.body(), "password");
        for (User u : s().users) {
            if (u.status && u.bruger.equalsIgnoreCase(String.valueOf(name).trim()) && u.password.equals(pw)) {
                return publicUser(u);
            }
        }
        return m("bruger", name, "status", false);
    }

    static Object loginDefaults(Req r) {
        String bruger = str(r.body(), "bruger"), cvr = str(r.body(), "cvr");
        for (User u : s().users) {
            if (u.status && eq(u.bruger, bruger) && (cvr == null || u.cvr.equals(cvr))) return publicUser(u);
        }
        throw new Bad(404, "unknown user: " + bruger);
    }

    /** Reloads the tenant's products from the data file. */
    static Object syncProducts(Req r) {
        Tenant t = t(r.q("cvr")), fresh = Model.load(WmsServer.dataPath()).tenants.get(r.q("cvr").trim());
        if (fresh != null) t.products = fresh.products;
        return true;
    }

    static PickOrder order(Tenant t, String nr) {
        for (PickOrder o : t.pickOrders) {
            if (o.OrderNr.equalsIgnoreCase(String.valueOf(nr).trim())) return o;
        }
        throw new Bad(404, "unknown order: " + nr);
    }

    /** The user, when the order exists, is open and is free or locked to that user; else null. */
    static User mayPick(Tenant t, String cvr, String username, String nr) {
        User u = user(cvr, username);
        try {
            PickOrder o = order(t, nr);
            return u != null && !o.finished && (o.lockedBy == null || o.lockedBy.equalsIgnoreCase(u.bruger)) ? u : null;
        } catch (Bad unknownOrder) {
            return null;
        }
    }

    /** Open orders (of the warehouse, if given) not locked by another user. */
    static Object pickOrders(Req r) {
        String cvr = r.q("cvr"), wh = r.opt("warehouse");
        Tenant t = t(cvr);
        User u = user(cvr, r.q("username"));
        List<Object> out = new ArrayList<>();
        if (u != null) {
            for (PickOrder o : t.pickOrders) {
                if (!o.finished && (o.lockedBy == null || o.lockedBy.equalsIgnoreCase(u.bruger))
                        && (blank(wh) || eq(o.lager, wh.trim()))) {
                    out.add(m("OrderNr", o.OrderNr, "OrderCustomer", o.OrderCustomer));
                }
            }
        }
        return out;
    }

    static Object registerTerminal(Req r) {
        String cvr = r.b("cvr"), nr = r.b("ordernr");
        User u = mayPick(t(cvr), cvr, r.b("username"), nr);
        if (u != null) order(t(cvr), nr).lockedBy = u.bruger;
        return u != null;
    }

    /** The lines still to pick: antal = rest, plukket = 0. */
    static Object orderLines(Req r) {
        Tenant t = t(r.q("cvr"));
        PickOrder o = order(t, r.q("orderno"));
        List<Object> out = new ArrayList<>();
        for (PickLine l : o.lines) {
            if (o.finished || l.antal - l.picked <= 0) continue;
            Map<String, Object> x = product(prod(t, l.varenr), l.var1, l.var2);
            x.putAll(m("lbn", l.lbn, "linienr", l.linienr, "wmsorderlinier_lbn", l.wmsorderlinier_lbn,
                    "parent_lbn", l.parent_lbn, "SamleID", l.SamleID, "IncludeID", l.IncludeID,
                    "antal", l.antal - l.picked, "lokation", blank(l.lokation) ? "Ingen lokation" : l.lokation,
                    "lager", o.lager, "batchnr", l.batchnr, "batch_ExpDate", expiry(t, l.varenr, l.batchnr),
                    "IsBatchDefined", l.IsBatchDefined));
            out.add(x);
        }
        return out;
    }

    /**
     * Stock of the product by location and batch, first expiry first, in the warehouse of the given location (if
     * known).
     */
    static Object batchLocations(Req r) {
        Tenant t = t(r.q("cvr"));
        String varenr = String.valueOf(r.q("productno")).trim(), lok = nl(r.q("location")), lager = null;
        r.q("productBatch");
        Req.num(String.valueOf(r.q("rest")), "rest");
        for (Wh w : t.warehouses) {
            if (!lok.isEmpty() && loc(w, lok) != null) lager = w.name;
        }
        List<Stock> rows = new ArrayList<>();
        for (Stock x : t.stock) {
            if (x.varenr.equalsIgnoreCase(varenr) && x.qty > 0 && (lager == null || eq(x.lager, lager))) rows.add(x);
        }
        // "null…" (no expiry) sorts last
        rows.sort(Comparator.comparing(x -> expiry(t, x.varenr, x.batch) + nl(x.lokation)));
        List<Object> out = new ArrayList<>();
        for (Stock x : rows) {
            String exp = expiry(t, x.varenr, x.batch);
            out.add(m("lokation", nl(x.lokation), "batch", x.batch == null ? "" : x.batch,
                    "expire", exp == null ? "" : exp, "quantity", x.qty));
        }
        return out;
    }

    /**
     * FinishAndUpdateOrderContinue/FinishAndUpdateOrder for the user holding the lock: books the picked quantities
     * (stock down), unlocks; FinishAndUpdateOrder also finishes the order.
     */
    static Object finishPick(Req r, boolean finish) {
        String cvr = r.b("cvr");
        Tenant t = t(cvr);
        PickOrder o = order(t, r.b("ordrenr"));
        List<JsonObject> tv = array(r, "tv");
        User u = user(cvr, r.b("username"));
        if (o.finished || u == null || !u.bruger.equalsIgnoreCase(String.valueOf(o.lockedBy))) return false;
        List<Runnable> todo = new ArrayList<>(); // everything is checked before anything is booked
        for (JsonObject x : tv) {
            double q = dbl(x, "plukket");
            long lbn = (long) dbl(x, "lbn");
            String[] v = variance(x);
            if (q < 0) throw new Bad(400, "negative plukket");
            PickLine line = null;
            for (PickLine l : o.lines) { // lbn 0: a line split off on the device, found by product and variant
                if (lbn != 0 ? l.lbn == lbn : eq(l.varenr, str(x, "varenr")) && varMatch(l.var1, l.var2, v[0], v[1])
                        && (line == null || line.antal <= line.picked)) {
                    line = l;
                }
            }
            if (line == null) throw new Bad(400, "no order line for lbn " + lbn + " / varenr " + str(x, "varenr"));
            Pick k = new Pick();
            String exp;
            try {
                exp = date(str(x, "batch_ExpDate"));
            } catch (Bad b) {
                exp = null; // informational: the batch names the stock
            }
            k.lbn = line.lbn;
            k.varenr = line.varenr;
            k.var1 = line.var1;
            k.var2 = line.var2;
            k.qty = q;
            k.by = u.bruger;
            k.lokation = nl(str(x, "lokation")).isEmpty() ? nl(line.lokation) : nl(str(x, "lokation"));
            k.batch = blank(str(x, "batchnr")) ? null : str(x, "batchnr").trim();
            k.expiry = exp != null ? exp : expiry(t, line.varenr, k.batch);
            PickLine l = line;
            if (q > 0) {
                todo.add(() -> {
                    l.picked += k.qty;
                    takeStock(t, o.lager, nl(str(x, "lokation")), l.varenr, l.var1, l.var2, k.batch, k.qty);
                    o.picks.add(k);
                });
            }
        }
        todo.forEach(Runnable::run);
        o.lockedBy = null;
        o.finished |= finish;
        return true;
    }

    static Object saveSignature(Req r) {
        Tenant t = t(r.b("id"));
        PickOrder o = order(t, r.b("orderno"));
        byte[] png;
        try {
            png = Base64.getMimeDecoder().decode(String.valueOf(r.b("encoded")));
        } catch (IllegalArgumentException e) {
            png = new byte[0];
        }
        if (png.length == 0) throw new Bad(400, "encoded is not Base64 data");
        Signature sig = new Signature();
        sig.contactName = r.b("contactName");
        sig.bytes = png.length;
        sig.at = now();
        sig.png = png.length > 8 && (png[0] & 0xff) == 0x89 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G';
        t.signatures.put(o.OrderNr, sig);
        return m("orderno", o.OrderNr, "contactName", sig.contactName, "bytes", png.length);
    }

    /**
     * The follow-note receipt (?o=order&id=cvr): a one-page PDF of the order, its picked lines and its signature
     * state.
     */
    static Object receipt(Req r) {
        Tenant t = s().tenants.get(String.valueOf(r.opt("id")).trim());
        if (t == null) throw new Bad(404, "unknown id");
        PickOrder o = order(t, r.opt("o"));
        List<String> lines = new ArrayList<>(Arrays.asList("Follow note / receipt",
                t.name + "  (CVR " + r.opt("id").trim() + ")", "Order " + o.OrderNr + " - " + o.OrderCustomer,
                "Warehouse " + o.lager + "   Status: " + (o.finished ? "finished" : "open"), "", "Picked lines:"));
        for (Pick k : o.picks) {
            lines.add("  " + k.varenr + " " + prod(t, k.varenr).varenavn
                    + (nv(k.var1) == null ? "" : " " + k.var1 + "/" + k.var2) + "   qty " + fmt(k.qty)
                    + (k.lokation.isEmpty() ? "" : "   loc " + k.lokation)
                    + (k.batch == null ? "" : "   batch " + k.batch + " exp " + k.expiry));
        }
        if (o.picks.isEmpty()) lines.add("  (nothing picked)");
        Signature sig = t.signatures.get(o.OrderNr);
        lines.add("");
        lines.add(sig == null ? "Signed: no" : "Signed: yes, by " + sig.contactName + " at " + sig.at);
        return new WmsServer.Raw(Extras.pdf(lines), "application/pdf");
    }

    static String fmt(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    static Po po(Tenant t, String no, String supplier, String wh) {
        for (Po p : t.purchaseOrders) {
            if (p.bestilno.equalsIgnoreCase(String.valueOf(no).trim()) && eq(p.supplier, supplier)
                    && (blank(wh) || eq(p.lager, wh.trim()))) {
                return p;
            }
        }
        return null;
    }

    /** The still open plan lines: antal = outstanding, plukket = 0. */
    static List<Object> openLines(Tenant t, Po po) {
        List<Object> out = new ArrayList<>();
        for (PoLine l : po.lines) {
            if (po.closed || l.antal - l.received <= 0) continue;
            Map<String, Object> x = product(prod(t, l.varenr), l.var1, l.var2);
            x.putAll(m("receiving_lbn", l.receiving_lbn, "receivingplan_lbn", l.receivingplan_lbn,
                    "antal", l.antal - l.received, "lokation", blank(l.lokation) ? "Ingen lokation" : l.lokation,
                    "lager", po.lager, "batchnr", l.batchnr, "batch_ExpDate", expiry(t, l.varenr, l.batchnr)));
            out.add(x);
        }
        return out;
    }

    static Object purchaseOrder(Req r) {
        Tenant t = t(r.q("cvr"));
        Po po = po(t, r.q("bestilno"), r.q("supplierno"), r.q("warehouse"));
        return po == null ? new ArrayList<>() : openLines(t, po);
    }

    /**
     * UpdateReceivingList/AddReceivingListOnStock: books what was received (stock and the plan's received go up);
     * AddReceivingListOnStock also closes the list. Returns the open lines.
     */
    static Object receive(Req r, boolean close) {
        String wh = r.b("warehouse"), supplier = r.b("supplier");
        Tenant t = t(r.b("cvr"));
        Po po = po(t, r.b("bestilno"), supplier, wh);
        List<JsonObject> tv = array(r, "tv");
        if (po == null) throw new Bad(404, "no such purchase order / receiving list");
        if (po.closed) throw new Bad(409, "the receiving list is closed");
        List<Runnable> todo = new ArrayList<>(); // everything is checked before anything is booked
        for (JsonObject x : tv) {
            double q = dbl(x, "plukket");
            long plbn = (long) dbl(x, "receivingplan_lbn"), rlbn = (long) dbl(x, "receiving_lbn");
            String[] v = variance(x);
            if (q < 0) throw new Bad(400, "negative plukket");
            PoLine line = null;
            // rows split off on the device have receivingplan_lbn 0 (and receiving_lbn 0 without locations)
            for (PoLine l : po.lines) {
                if ((plbn != 0 ? l.receivingplan_lbn == plbn : rlbn != 0 ? l.receiving_lbn == rlbn
                        : eq(l.varenr, str(x, "varenr")) && varMatch(l.var1, l.var2, v[0], v[1]))
                        && (line == null || line.antal <= line.received)) {
                    line = l;
                }
            }
            if (line == null) throw new Bad(400, "no receiving line for " + str(x, "varenr"));
            Wh w = wh(t, !blank(str(x, "lager")) ? str(x, "lager") : !blank(wh) ? wh : po.lager);
            String lok = nl(str(x, "lokation")), batch = blank(str(x, "batchnr")) ? null : str(x, "batchnr").trim(),
                    exp = date(str(x, "batch_ExpDate"));
            if (w == null || (!lok.isEmpty() && loc(w, lok) == null)) {
                throw new Bad(400, "unknown warehouse or location: " + str(x, "lager") + " " + lok);
            }
            PoLine l = line;
            if (q > 0) {
                todo.add(() -> {
                    l.received += q;
                    addStock(t, w.name, lok, l.varenr, l.var1, l.var2, batch, q);
                    addBatch(t, l.varenr, batch, exp);
                    log(t, "call", close ? "AddReceivingListOnStock" : "UpdateReceivingList", "supplier", supplier,
                            "bestilno", po.bestilno, "varenr", l.varenr, "var1", nv(l.var1), "var2", nv(l.var2),
                            "qty", q, "lager", w.name, "lokation", lok, "batch", batch,
                            "expiry", expiry(t, l.varenr, batch));
                });
            }
        }
        todo.forEach(Runnable::run);
        po.closed |= close;
        return openLines(t, po);
    }

    /**
     * GetProductLocations (registered): the product's registered locations with their max (all of them for a
     * freeLocations tenant); GetNotRegisteredLocations: the others.
     */
    static Object locations(Req r, boolean registered) {
        Tenant t = t(r.q("cvr"));
        Prod p = prod(t, r.q("varenr"));
        Wh w = wh(t, r.q("lager"));
        String v1 = r.q("var1"), v2 = r.q("var2"),
                prefix = String.valueOf(r.q("prefix")).trim().toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        if (p != null && w != null) {
            for (Loc l : w.locations) {
                Reg reg = reg(t, w.name, l.name, p.varenr, registered ? v1 : null, registered ? v2 : null);
                if (l.name.toLowerCase(Locale.ROOT).startsWith(prefix.equals("null") ? "" : prefix)
                        && (registered ? reg != null || t.freeLocations : reg == null)) {
                    out.add(m("Location", l.name, "IsPick", l.pick, "MaxAntal", reg != null ? reg.max : -99999.0));
                }
            }
        }
        return out;
    }

    static Reg reg(Tenant t, String lager, String lok, String varenr, String v1, String v2) {
        for (Reg g : t.registrations) {
            if (eq(g.lager, lager) && eq(g.lokation, lok) && eq(g.varenr, varenr) && varMatch(g.var1, g.var2, v1, v2)) {
                return g;
            }
        }
        return null;
    }

    /** Products whose number or name (or a word of the name) starts with the prefix. */
    static Object filteredProducts(Req r) {
        String pre = String.valueOf(r.q("prefix")).trim().toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        for (Prod p : t(r.q("cvr")).products) {
            String no = p.varenr.toLowerCase(Locale.ROOT), name = " " + p.varenavn.toLowerCase(Locale.ROOT);
            if (no.startsWith(pre) || name.contains(" " + pre)) {
                out.add(m("productno", p.varenr, "productname", p.varenavn, "ProductNo", p.varenr,
                        "ProductName", p.varenavn));
            }
        }
        return out;
    }

    /**
     * Registers the product (all variants) on the location with that max (-1 = no limit); it then shows in
     * GetProductLocations.
     */
    static Object regMax(Req r) {
        Tenant t = t(r.b("cvr"));
        double max = r.bnum("antal");
        Prod p = prod(t, r.b("varenr"));
        Wh w = wh(t, r.b("lager"));
        Loc l = loc(w, nl(r.b("lokation")));
        if (p == null || l == null || (max <= 0 && max != -1)) return false;
        Reg g = reg(t, w.name, l.name, p.varenr, null, null);
        if (g == null) {
            t.registrations.add(g = new Reg());
            g.lager = w.name;
            g.lokation = l.name;
            g.varenr = p.varenr;
        }
        g.max = max;
        return true;
    }

    /**
     * Receives straight onto stock at (warehouse, location, variant, batch/expiry); the location must be registered
     * unless free.
     */
    static Object addToLocation(Req r) {
        Tenant t = t(r.b("cvr"));
        double qty = r.bnum("antal");
        String lager = r.b("lager"), lok = nl(r.b("lokation")),
                batch = blank(r.b("batch")) ? null : r.b("batch").trim(), exp = date(r.b("dt"));
        String supplier = r.b("supplier"), pal = r.b("palleCount");
        double pallets = blank(pal) ? 0 : Req.num(pal, "palleCount");
        JsonElement ve = r.body().get("variance");
        if (ve == null || !(ve.isJsonNull() || ve.isJsonObject())) {
            throw new Bad(400, "variance must be an object or null");
        }
        String v1 = ve.isJsonNull() ? null : nv(str(ve.getAsJsonObject(), "VarianceOne")),
                v2 = ve.isJsonNull() ? null : nv(str(ve.getAsJsonObject(), "VarianceTwo"));
        Prod p = prod(t, r.b("varenr"));
        Wh w = wh(t, lager);
        if (p == null || qty <= 0 || (!blank(lager) && w == null) || !t.suppliers.contains(supplier)) return false;
        if (p.variants.isEmpty()) {
            v1 = v2 = null;
        } else if (variances(p, v1, v2).isEmpty() || !(variances(p, v1, v2).get(0) instanceof Var)) {
            return false; // no such variant
        }
        if (!lok.isEmpty()) {
            if (loc(w, lok) == null) return false;
            Reg g = reg(t, w.name, lok = loc(w, lok).name, p.varenr, v1, v2);
            if ((g == null && !t.freeLocations) || (g != null && g.max > 0 && qty > g.max)) return false;
        }
        lager = w == null ? "" : w.name;
        addStock(t, lager, lok, p.varenr, v1, v2, batch, qty);
        addBatch(t, p.varenr, batch, exp);
        log(t, "call", "AddToLocation", "supplier", supplier, "bestilno", r.b("bestilno"), "varenr", p.varenr,
                "var1", v1, "var2", v2, "qty", qty, "lager", lager, "lokation", lok, "batch", batch,
                "expiry", expiry(t, p.varenr, batch), "pallets", pallets, "username", r.b("username"));
        return true;
    }

    /**
     * GemData/GemDataPalle: logs the receipt line (one per pallet for GemDataPalle) and adds the stock in the warehouse
     * (no location).
     */
    static Object gem(Req r, boolean perPallet) {
        Tenant t = t(r.b("cvr"));
        String supplier = r.b("kunde"), lager = r.b("lager"), batch = blank(r.b("batch")) ? null : r.b("batch").trim(),
                exp = date(r.b("dato"));
        double qty = r.bnum("antal"), pallets = perPallet ? r.bnum("palleantal") : 1;
        String palle = perPallet ? "true" : r.b("palle");
        if (!"true".equals(palle) && !"false".equals(palle)) throw new Bad(400, "palle must be true or false");
        Prod p = prod(t, r.b("varenr"));
        Wh w = wh(t, lager);
        if (p == null || qty <= 0 || !t.suppliers.contains(supplier) || (!blank(lager) && w == null) || pallets < 1
                || pallets != Math.rint(pallets)) {
            return m("d", false);
        }
        lager = w == null ? "" : w.name;
        addStock(t, lager, "", p.varenr, null, null, batch, qty);
        addBatch(t, p.varenr, batch, exp);
        for (int i = 1; i <= pallets; i++) {
            log(t, "call", perPallet ? "GemDataPalle" : "GemData", "supplier", supplier, "bestilno", r.b("bestilNr"),
                    "varenr", p.varenr, "qty", qty / pallets, "lager", lager, "batch", batch,
                    "expiry", expiry(t, p.varenr, batch), "pallet", perPallet ? (Object) i : null,
                    "palle", perPallet ? null : palle.equals("true"));
        }
        return m("d", true);
    }

    static Map<String, Object> moveOrder(MoveOrder o) {
        return m("Number", o.Number, "ToWarehouseName", o.ToWarehouseName, "FromWarehouseName", o.FromWarehouseName,
                "IsConcession", o.IsConcession);
    }

    static MoveOrder moveOrder(Tenant t, String number) {
        double n = Req.num(String.valueOf(number), "number");
        for (MoveOrder o : t.moveOrders) {
            if (o.Number == n) return o;
        }
        throw new Bad(404, "unknown warehouse move order " + number);
    }

    /** Open orders from the warehouse ("" = all) not held by another terminal. */
    static Object moveOrders(Req r) {
        Tenant t = t(r.q("id"));
        String wh = r.q("warehouse"), term = r.opt("terminal");
        List<Object> out = new ArrayList<>();
        for (MoveOrder o : t.moveOrders) {
            if (!o.finished && (blank(wh) || eq(o.FromWarehouseName, wh.trim()))
                    && (o.terminal == null || eq(o.terminal, term))) {
                out.add(moveOrder(o));
            }
        }
        return out;
    }

    /** Locks the order to the terminal and returns it; 204 (no order) when finished or held by another terminal. */
    static Object moveRegister(Req r) {
        MoveOrder o = moveOrder(t(r.q("id")), r.q("number"));
        String term = r.opt("terminal");
        if (blank(term)) throw new Bad(400, "missing parameter terminal");
        if (o.finished || (o.terminal != null && !eq(o.terminal, term.trim()))) return WmsServer.NO_CONTENT;
        o.terminal = term.trim();
        return moveOrder(o);
    }

    static Object moveLines(Req r) {
        Tenant t = t(r.q("id"));
        MoveOrder o = moveOrder(t, r.q("number"));
        List<Object> out = new ArrayList<>();
        for (MoveLine l : o.lines) {
            Prod p = prod(t, l.ProductNo);
            String exp = expiry(t, l.ProductNo, l.Batch);
            out.add(m("lbn", l.lbn, "ProductNo", p.varenr, "ProductName", p.varenavn,
                    "Var1", nv(l.Var1) == null ? "Ingen varians" : l.Var1,
                    "Var2", nv(l.Var2) == null ? "Ingen varians" : l.Var2, "Batch", blank(l.Batch) ? "" : l.Batch,
                    "BatchExpiryDate", exp == null ? null : exp + "T00:00:00Z", "HasSN", l.HasSN,
                    "HasBatch", p.hasBatch, "LocationOrder", l.LocationOrder, "ScanOrder", l.ScanOrder,
                    "Qty", l.Qty, "Picked", l.Picked, "Warehouse", o.FromWarehouseName,
                    "Location", blank(l.Location) ? "Ingen lokation" : l.Location));
        }
        return out;
    }
}
