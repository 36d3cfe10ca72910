/*
 * Refreshes a light's owner, group and location together by merging the streams of the three
 * single refresh commands, all built with the same flags.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.extensions.ignoreError
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable

class RefreshLightCommand(val light: Light, val acknowledge: Boolean = false, val requireResponse: Boolean = false) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        // Flowable.merge subscribes to all three at once and ends on the first source error, so
        // each source is passed through ignoreError before merging.
        return Flowable.merge(RefreshOwnerCommand(light, acknowledge, requireResponse).create().ignoreError(),
                RefreshGroupCommand(light, acknowledge, requireResponse).create().ignoreError(),
            RefreshLocationCommand(light, acknowledge, requireResponse).create().ignoreError())
    }
}
