/*
 * Shows one promotional banner card from the host ActivityShopMain's shopShares list as a page of
 * the shares pager. newInstance stores the page index in the arguments. onCreateView reads the
 * index back, wraps it into the list's range, sizes the card from the screen width and loads the
 * share image with Picasso. Tapping the card opens ActivityShopShareDetails.
 */
package ru.quadatec.food_up;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class FragmentShopShare extends Fragment {

    /**
     * Argument key under which newInstance stores the page index and onCreateView reads it back.
     */
    private static final String ARG_PAGE_NUMBER = "catId";

    static FragmentShopShare newInstance(int page) {
        FragmentShopShare fragmentShopShare = new FragmentShopShare();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_PAGE_NUMBER, page);
        fragmentShopShare.setArguments(arguments);
        return fragmentShopShare;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.card_shop_share, container, false);
        int i = getArguments().getInt(ARG_PAGE_NUMBER);
        // Wraps the index into the list's bounds, so page 7 with 3 shares shows share 1; the host
        // must be an ActivityShopMain with a non-empty shopShares list.
        i = i % ((ActivityShopMain) getContext()).shopShares.size();
        // получение размеров экрана
        int share_width = Funcs.screen_sizes(getContext()).x;
        // Width is capped at 450 dp so the banner stops growing on wide screens.
        share_width = (share_width > 450) ? 450 : share_width;
        // высота рекламного блока
        int share_height = (int) ((double)(share_width - 14)/700*300) + 14;
        // Both sizes are in dp up to here; Funcs.d turns them into pixels for the layout params.
        share_width = Funcs.d(getContext(), share_width);
        share_height = Funcs.d(getContext(), share_height);

        rootView.findViewById(R.id.vg_cover).getLayoutParams().width = share_width;
        rootView.findViewById(R.id.vg_cover).getLayoutParams().height = share_height;

        Picasso.with(getContext())
                .load(((ActivityShopMain)getContext()).shopShares.get(i).image)
                .placeholder(R.drawable.img_pre)
                .into((ImageView) rootView.findViewById(R.id.image));

        rootView.findViewById(R.id.card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent carries no extras.
                Intent intent = new Intent(getContext(), ActivityShopShareDetails.class);
                getContext().startActivity(intent);
            }
        });
        return rootView;
    }
}
