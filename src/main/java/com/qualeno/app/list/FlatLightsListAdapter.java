package com.qualeno.app.list;

import com.qualeno.app.util.FlattenListAdapter;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.lifx.service.EntityUpdateReceiver;

import java.util.Collection;
import java.util.Comparator;

/**
 * Flattens a grouped LightsListAdapter, whose groups each hold lights, into a single list for a
 * ListView. Item lookups cast the flat entries to LightEntity. A position lookup turns an entity
 * into the grouped adapter's packed position and then into a flat index. Entity updates go to the
 * wrapped adapter, and schedule and scene updates are ignored.
 */
public class FlatLightsListAdapter extends FlattenListAdapter implements EntityUpdateReceiver.OnEntityUpdatedListener {

    private LightsListAdapter lightsAdapter;

    @Override
    public Object getItem(int position) {
        // Returning the typed entity means list clicks yield a LightEntity through the normal
        // Adapter call.
        return getEntity(position);
    }

    public FlatLightsListAdapter(Client client, LUID groupId, int groupResId, int lightResId, Comparator<? super LightEntity> comparator) {
        // This builds the grouped adapter from the client, group id, layout ids and sort order,
        // then wraps it.
        this(new LightsListAdapter(client, groupId, groupResId, lightResId, comparator));
    }

    public FlatLightsListAdapter(LightsListAdapter adapter) {
        super(adapter);

        // A typed reference is kept so its packed-position and update methods can be reached.
        this.lightsAdapter = adapter;
    }

    @Override
    public void onEntitiesUpdated(Collection<LUID> luids) {
        lightsAdapter.onEntitiesUpdated(luids);
    }

    public LightEntity getEntity(int flatPos) {
        // This calls super.getItem rather than getItem, because getItem delegates here and would
        // recurse without end.
        return (LightEntity) super.getItem(flatPos);
    }

    public long getPackedPosition(LightEntity entity) {
        return lightsAdapter.getPackedPosition(entity);
    }

    public int getPosition(LightEntity entity) {
        // The packed position from the grouped adapter is mapped to the index within this flat
        // list.
        return getFlatPositionForPackedPosition(getPackedPosition(entity));
    }

    @Override
    public void onScheduleUpdated(EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType type) {}

    @Override
    public void onSceneUpdated(EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType type) {}
}
