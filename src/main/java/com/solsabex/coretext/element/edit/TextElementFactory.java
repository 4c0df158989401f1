/*
 * Builds a text element from a stored font id string, content and style name against a layout
 * environment. Each call resolves a span through the environment's resolver, lets the subclass
 * build the element with the parsed font id, and wraps the result in cu when small caps apply to
 * lower-case content.
 */
package com.solsabex.coretext.element.edit;

import a.a.a.a.a.cu;
import a.a.a.a.a.dj;
import a.a.a.a.a.dk;
import a.a.a.a.a.dq;
import a.a.a.a.a.f;
import a.a.a.a.a.j;

import com.solsabex.framework.utils.ParseUtils;

public abstract class TextElementFactory extends f {
    private String fontName;
    private String styleName;
    private String resolvedName;
    private String content;

    public TextElementFactory(String fontName, String content, String styleName) {
        this.fontName = fontName;
        this.styleName = styleName;
        this.content = content;
    }

    @Override
    public j a(dj env) {
        // The name from env.l() is cached on the first call that returns non-null and never
        // replaced, so a reused factory keeps the first environment's value.
        if(this.resolvedName == null) {
            String name = env.l();
            if(name != null) {
                this.resolvedName = name;
            }
        }

        boolean smallCap = env.m();
        dq span = this.resolveSpan(env.n(), env.k(), smallCap);
        j box = this.buildElement(env, ParseUtils.parseInt(this.fontName), content, span);
        // When small caps apply to lower-case content, the element is wrapped in cu with 0.8 as
        // both arguments; upper-case letters and digits keep their full size.
        return smallCap && content != null && content.length() > 0 && Character.isLowerCase(content.charAt(0))
                ? new cu(box, 0.800000011920929, 0.800000011920929) : box;
    }

    public abstract j buildElement(dj env, int fontId, String content, dq span);

    private dq resolveSpan(dk resolver, int style, boolean isAddSpace) {
        // Uses the two-name lookup once a resolved name is cached, otherwise looks the span up by
        // style name alone.
        return this.resolvedName == null ? resolver.b(this.styleName, style) :
                resolver.a(this.styleName, this.resolvedName, style);
    }
}
