/*
 * Holds the SDK build's version metadata as one constant JSON text, which callers read directly,
 * since nothing here parses or looks it up.
 */
package com.briridor;

/**
 * Version metadata of the SDK build, as a JSON string.
 */
public final class VersionInfo {

    /**
     * One JSON object held as a compile-time constant, so its value is inlined into the classes
     * that use it; a caller that needs one field must parse the string itself.
     */
    public static final String VERSION_DATA = "{  \"Major\":3,  \"Minor\":14,  \"Patch\":13,  \"PreReleaseTag\":\"\",  \"PreReleaseTagWithDash\":\"\",  \"PreReleaseLabel\":\"\",  \"PreReleaseNumber\":\"\",  \"BuildMetaData\":\"\",  \"BuildMetaDataPadded\":\"\",  \"FullBuildMetaData\":\"Branch.master.Sha.26930424642445f7aee01403f3df666977b72ce5\",  \"MajorMinorPatch\":\"3.14.13\",  \"SemVer\":\"3.14.13\",  \"LegacySemVer\":\"3.14.13\",  \"LegacySemVerPadded\":\"3.14.13\",  \"AssemblySemVer\":\"3.14.13.0\",  \"FullSemVer\":\"3.14.13\",  \"InformationalVersion\":\"3.14.13+Branch.master.Sha.26930424642445f7aee01403f3df666977b72ce5\",  \"BranchName\":\"master\",  \"Sha\":\"26930424642445f7aee01403f3df666977b72ce5\",  \"NuGetVersionV2\":\"3.14.13\",  \"NuGetVersion\":\"3.14.13\",  \"CommitsSinceVersionSource\":0,  \"CommitsSinceVersionSourcePadded\":\"0000\",  \"CommitDate\":\"2018-11-15\"}";
}
