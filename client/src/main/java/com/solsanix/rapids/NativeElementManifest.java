package com.solsanix.rapids;

/**
 * The element bundle manifest that NativeBundle stores as SOLSANIX-META/ELEMENT-BUNDLE-MANIFEST:
 * one "platform=entryName" line for each platform, readable with java.util.Properties.
 */
public class NativeElementManifest {
    private StringBuffer entries = new StringBuffer();

    /**
     * Names are written unescaped, so a newline in either name, or '=' or ':' in the platform,
     * breaks Properties parsing.
     */
    public void addEntry(String platform, String entryName) {
        entries.append(platform).append('=').append(entryName).append('\n');
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
