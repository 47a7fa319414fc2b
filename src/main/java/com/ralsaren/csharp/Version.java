/*
 * Holds the four integers given to the constructor in final fields. The parts are stored as given,
 * with no range checks, and cannot change afterwards.
 */
package com.ralsaren.csharp;

/**
 * Four-part version number: major.minor.build.revision.
 */
public class Version {
    private final int m_major;
    private final int m_minor;
    private final int m_build;
    private final int m_revision;

    public Version(int major, int minor, int build, int revision) {
        m_major = major;
        m_minor = minor;
        m_build = build;
        m_revision = revision;
    }
}
