/* Stand-in for the ERP platform: anything with a name in the metadata. */
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
