/* Stand-in for the shared remote message library: KeyEventDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Key press or release. */
public interface KeyEventDto extends Dto {
    int getKey();

    void setKey(int key);

    int getAction();

    void setAction(int action);

    int getModifier();

    void setModifier(int modifier);
}
