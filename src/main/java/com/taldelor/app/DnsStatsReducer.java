/*
 * Packs several two-argument operations into one class whose opcode picks the operation. Opcodes 0
 * to 4 cast the arguments to a key String and a DnsMonitor stats object and forward them to a
 * domain or upstream update method. Opcode 5 appends an element's text to a comma-separated
 * string, and any other value runs the default branch.
 */
package com.taldelor.app;

import b3.s_2;

import i2.b_2;
import i2.d_2;
import i2.e_2;
import i2.g_2;
import i2.h_2;

import r2.p_2;

public final class DnsStatsReducer implements p_2 {
    /**
     * Fixed at construction and selects the branch in invoke; every value outside 0 to 5 takes the
     * default branch.
     */
    public final int opcode;

    public DnsStatsReducer(int opcode) {
        this.opcode = opcode;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.opcode) {
            case 0:
                return DnsMonitor.updateDomainQuery((String) obj, (DnsMonitor.DomainStats) obj2);
            case 1:
                return DnsMonitor.updateUpstreamQuery((String) obj, (DnsMonitor.UpstreamStats) obj2);
            case 2:
                return DnsMonitor.updateUpstreamError((String) obj, (DnsMonitor.UpstreamStats) obj2);
            case 3:
                return DnsMonitor.updateDomainCacheHit((String) obj, (DnsMonitor.DomainStats) obj2);
            case 4:
                return DnsMonitor.updateUpstreamCacheHit((String) obj, (DnsMonitor.UpstreamStats) obj2);
            case 5:
                String acc = (String) obj;
                e_2 el = (e_2) obj2;
                // An empty accumulator means nothing has been added yet, so the first element gets
                // no leading separator. For example, folding "a" then "b" from an empty string
                // gives "a", then "a, b".
                if (acc.length() == 0) return el.toString();
                return acc + ", " + el;
            default:
                g_2 context = (g_2) obj;
                e_2 element = (e_2) obj2;
                g_2 folded = context.f(element.getKey());

                h_2 empty = h_2.b;
                // The comparison is by reference, so only that exact instance leads to returning
                // the element alone.
                if (folded == empty) {
                    return element;
                }

                d_2 contKey = d_2.b;
                s_2 cont = (s_2) folded.i(contKey);
                // When i returns null for d_2.b, the result of f comes first and the element
                // second in a two-part b_2.
                if (cont == null) {
                    return new b_2(folded, element);
                }

                g_2 minusKey = folded.f(contKey);
                // In both remaining outcomes the value found under d_2.b is placed last, with the
                // element just before it.
                if (minusKey == empty) {
                    return new b_2(element, cont);
                }

                return new b_2(new b_2(minusKey, element), cont);
        }
    }
}
