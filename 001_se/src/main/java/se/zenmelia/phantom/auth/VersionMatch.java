package se.zenmelia.phantom.auth;

/**
 * How a version specification matches: a trailing "+" gives HIGHER, "*" gives ANY, and no suffix
 * gives EXACT.
 */
enum VersionMatch
{
    HIGHER, ANY, EXACT
}
