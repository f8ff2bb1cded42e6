/*
 * Shows a vertical list of 30 generated sample notifications in a RecyclerView through
 * NotifAdapter. createList builds the items, numbering their names, texts and emails from 1 up to
 * the requested size.
 */
package com.dradaren.secretagent;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dradaren.secretagent.adapter.NotifAdapter;
import com.dradaren.secretagent.adapter.NotifInfo;

import java.util.ArrayList;
import java.util.List;

public class NotifFragment2 extends Fragment
{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_notif, container, false);


        RecyclerView recList = (RecyclerView) rootView.findViewById(R.id.cardListNotif);
        // Fixed size tells RecyclerView that changes to the items will not resize the list view
        // itself.
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(rootView.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);

        NotifAdapter ca = new NotifAdapter(createList(30));
        recList.setAdapter(ca);


        return rootView;
    }

    /**
     * Returns size items numbered 1 to size; with size 0 or less the loop does not run and the
     * list is empty. For example, i=3 gives a name and text ending in 3, and an email made of
     * EMAIL_PREFIX, 3 and a fixed domain.
     */
    private List<NotifInfo> createList(int size) {

        List<NotifInfo> result = new ArrayList<NotifInfo>();
        for (int i=1; i <= size; i++) {
            NotifInfo ci = new NotifInfo();
            ci.name = NotifInfo.NAME_PREFIX + i;
            ci.publication = "bagage suspect sur le quai de la gare lafayetteee" + i;
            ci.email = NotifInfo.EMAIL_PREFIX + i + "@test.com";

            result.add(ci);

        }

        return result;
    }


}
