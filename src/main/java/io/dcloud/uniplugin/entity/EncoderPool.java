/*
 * Pools EncoderEntity objects and makes an empty one whenever no idle one is queued.
 */
package io.dcloud.uniplugin.entity;

public class EncoderPool extends BasePool<EncoderEntity> {
    @Override
    protected EncoderEntity create() {
        return new EncoderEntity();
    }
}
