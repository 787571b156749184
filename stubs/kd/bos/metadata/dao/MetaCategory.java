/* Stand-in for the ERP platform: kinds of design metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
