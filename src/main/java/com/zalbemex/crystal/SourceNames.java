package com.zalbemex.crystal;

/**
 * Names the feature codes the upsell prompts are shown for, as the analytics "source" parameter.
 */
public class SourceNames {

    public static final int OFFLINE_DOCUMENTS = 2;
    public static final int SKETCH_CLOUD = 3;

    /**
     * Codes without a case of their own are reported as "generic".
     */
    public static String getSourceName(int featureCode) {
        switch (featureCode) {
            case SKETCH_CLOUD:
                return "sketch_cloud";
            case OFFLINE_DOCUMENTS:
                return "offline_documents";
            default:
                return "generic";
        }
    }
}
