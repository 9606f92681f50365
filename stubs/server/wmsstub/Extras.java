/*
 * Extras: part of the stand-in for the app's WMS web server, for tests and local runs; not part of the app.
 * It holds what the calls need beyond the state: the product code lookup with GS1-128 parsing, the receipt PDF and
 * the update download.
 */
package wmsstub;

import wmsstub.Model.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.*;

import static wmsstub.Calls.m;

/** GetProductInfo's code lookup (with GS1-128), the receipt PDF and the update download. */
final class Extras {
    private Extras() { }

    /**
     * BarcodeData for a product number, EAN, colli, pallet or variant code, or a GS1-128 string; no Product when
     * unknown.
     */
    static Object productInfo(Tenant t, String code) {
        String c = code == null ? "" : code.trim();
        for (Prod p : t.products) {
            if (c.isEmpty()) break;
            if (p.varenr.equalsIgnoreCase(c)) return data(code, p, p.variants, null);
            if (c.equals(p.stregkode)) return data(code, p, p.variants, "IsProductBarcode");
            if (c.equals(p.colliStregkode)) return data(code, p, p.variants, "IsColliBarcode");
            if (c.equals(p.palleStregkode)) return data(code, p, p.variants, "IsPalleBarcode");
            for (Var v : p.variants) {
                if (c.equals(v.Barcode)) {
                    return data(code, p, Collections.singletonList(v), "IsProductVarianceBarcode");
                }
            }
        }
        Map<String, String> ai = gs1(c);
        if (ai == null) return m("Code", code, "IsGS1", false);
        String gtin = ai.containsKey("01") ? ai.get("01") : ai.get("02"), w = null;
        for (String k : ai.keySet()) {
            if (k.startsWith("310")) w = k;
        }
        for (Prod p : t.products) {
            List<Var> vars = gtin.equals(pad(p.stregkode)) || gtin.equals(pad(p.colliStregkode))
                    || gtin.equals(pad(p.palleStregkode)) ? p.variants : null;
            for (Var v : p.variants) {
                if (vars == null && gtin.equals(pad(v.Barcode))) vars = Collections.singletonList(v);
            }
            if (vars == null) continue;
            Map<String, Object> d = data(code, p, vars, "IsProductBarcode");
            d.putAll(m("IsGS1", true, "BatchNumber", ai.get("10"), "ExpiryDate", ai.get("17"),
                    "MinimumDurabilityDate", ai.get("15"),
                    "quantityInParts", ai.containsKey("37") ? Double.valueOf(ai.get("37")) : null,
                    "netWeight", w == null ? null : Long.parseLong(ai.get(w)) / Math.pow(10, w.charAt(3) - '0'),
                    "SerialShippingContainerCode", ai.get("00"),
                    "EANNumberOfTradingUnit", ai.get("01"), "EANNumberOfTheWaresInTheShippingUnit", ai.get("02")));
            return d;
        }
        return m("Code", code, "IsGS1", true);
    }

    private static Map<String, Object> data(String code, Prod p, List<Var> vars, String flag) {
        List<Object> vs = new ArrayList<>();
        for (Var v : vars) {
            vs.add(m("varenr", p.varenr, "varians1", v.VarianceOne, "varians2", v.VarianceTwo, "barcode", v.Barcode));
        }
        Map<String, Object> d = m("Code", code, "IsGS1", false, "IsColliBarcode", false, "IsPalleBarcode", false,
                "IsProductBarcode", false, "IsProductVarianceBarcode", false, "HasBatch", p.hasBatch,
                "HasVariances", !vars.isEmpty(), "colliIn", p.colliAntal, "palleCount", p.palleAntal,
                "Product", m("id", p.varenr, "varenr", p.varenr, "beskriv", p.varenavn, "barkode", p.stregkode,
                        "split", p.colliAntal, "pallestregkode", p.palleStregkode, "palleantal", p.palleAntal,
                        "udantal", p.colliAntal, "Variances", vs));
        if (flag != null) d.put(flag, true);
        return d;
    }

    private static String pad(String code) {
        return code != null && code.matches("\\d{8,14}") ? "00000000000000".substring(code.length()) + code : "-";
    }

    private static final char GS = 29;

    /** Value length per AI (310n: 6); -1 = variable, ended by GS; 0 = not supported. */
    private static int len(String ai) {
        switch (ai) {
            case "00":
                return 18;
            case "01":
            case "02":
                return 14;
            case "11":
            case "13":
            case "15":
            case "17":
                return 6;
            case "20":
                return 2;
            case "10":
            case "21":
            case "37":
                return -1;
            default:
                return ai.matches("310\\d") ? 6 : 0;
        }
    }

    /**
     * Parses GS1-128 text (optional "]C1", GS-separated): AI → value, dates as yyyy-MM-dd; null unless valid and
     * naming a GTIN (01/02).
     */
    static Map<String, String> gs1(String code) {
        String s = code.startsWith("]C1") ? code.substring(3) : code;
        Map<String, String> ai = new LinkedHashMap<>();
        while (!s.isEmpty()) {
            if (s.charAt(0) == GS) {
                s = s.substring(1);
                continue;
            }
            String k = s.startsWith("310") && s.length() > 3 ? s.substring(0, 4)
                    : s.substring(0, Math.min(2, s.length()));
            int n = len(k), end = n > 0 ? k.length() + n : s.indexOf(GS) < 0 ? s.length() : s.indexOf(GS);
            String v = n == 0 || end > s.length() ? null : s.substring(k.length(), end);
            if (v == null || (n > 0 && !v.matches("\\d+")) || v.isEmpty() || v.length() > 20
                    || (k.equals("37") && !v.matches("\\d{1,8}"))) {
                return null;
            }
            if (n == 6 && !k.startsWith("310") && (v = date(v)) == null) return null;
            ai.put(k, v);
            s = s.substring(end);
        }
        return ai.containsKey("01") || ai.containsKey("02") ? ai : null;
    }

    /** GS1 YYMMDD (DD 00 = the month's last day) as yyyy-MM-dd, or null. */
    private static String date(String d) {
        try {
            int y = 2000 + Integer.parseInt(d.substring(0, 2)), mo = Integer.parseInt(d.substring(2, 4)),
                    day = Integer.parseInt(d.substring(4));
            return (day == 0 ? YearMonth.of(y, mo).atEndOfMonth() : LocalDate.of(y, mo, day)).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** A one-page PDF (Helvetica, one text line per entry) with exact xref offsets. */
    static byte[] pdf(List<String> lines) {
        StringBuilder c = new StringBuilder("BT\n/F1 11 Tf\n14 TL\n50 790 Td\n");
        for (String l : lines.subList(0, Math.min(lines.size(), 54))) {
            c.append('(');
            for (char ch : l.toCharArray()) {
                c.append(ch == '\\' || ch == '(' || ch == ')' ? "\\" : "").append(ch < 32 ? ' ' : ch > 255 ? '?' : ch);
            }
            c.append(") Tj T*\n");
        }
        c.append("ET");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >>"
                        + " /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + c.length() + " >>\nstream\n" + c + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objs[i] + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    /** The "new version" download: bytes that are no signed APK, so the app's signature check refuses them. */
    static byte[] apk() {
        return "WMS stand-in update download: not an APK, not signed.\n".getBytes(StandardCharsets.US_ASCII);
    }
}
