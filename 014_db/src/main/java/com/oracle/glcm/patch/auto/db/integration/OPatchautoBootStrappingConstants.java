/*
 * Defines integer status codes as compile-time constants: zero for success and values from 231 to
 * 250, grouped by name prefix.
 */
package com.oracle.glcm.patch.auto.db.integration;

/**
 * Declared final, so it cannot be subclassed; it declares no constructor, so the default public
 * one still exists.
 */
public final class OPatchautoBootStrappingConstants
{

    /**
     * These are compile-time constants, so callers inline their values; changing one requires
     * recompiling every class that uses it.
     */
    public static final int SUCCESS = 0;

    /**
     * The numbering is not contiguous: no constant here has 232, and 248 and 249 are skipped
     * before 250.
     */
    public static final int PATCH_PATH_READER_CONTAINER_FILE_NOT_EXIT = 231;
    public static final int PATCH_PATH_READER_CONTAINER_READ_ERR = 233;
    public static final int PATCH_PATH_READER_FILE_IO_EXCEPTION = 234;
    public static final int PATCH_PATH_READER_NO_CMD_ARG = 235;
    public static final int PATCH_PATH_READER_MULTIPLE_BUNDL_XML = 236;
    public static final int PATCH_VER_READER_FILE_PATH_NULL = 237;
    public static final int PATCH_VER_READER_NO_CMD_ARG = 238;
    public static final int PATCH_VER_READER_SAX_EXCEPTION = 239;
    public static final int PATCH_VER_READER_FILE_IO_EXCEPTION = 240;
    public static final int PATCH_VER_READER_EXCEPTION = 241;
    public static final int PATCH_VER_READER_PARSE_CONFIG_EXCEPTION = 242;
    public static final int TOPOLOGY_CREATOR_VALIDATION_FAIL = 243;
    public static final int TOPOLOGY_CREATOR_CONFIG_FILE_NOT_FOUND = 244;
    public static final int TOPOLOGY_CREATOR_CONFIG_CREATION_FAILED = 245;
    public static final int TOPOLOGY_CREATOR_DB_TO_OH_FAILED = 246;
    public static final int TOPOLOGY_CREATOR_DB_OH_MUTUALLY_EXCLUSIVE = 247;
    public static final int DIRECTORY_CREATION_FAILED = 250;


}
