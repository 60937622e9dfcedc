/*
 * Builds banner slides. createSlide packs a slide's scale type, image URL and link URL into
 * fragment arguments, and SlideFragment reads them back when it creates its view. SlideGroup and
 * SlideEntry are plain holders for the values one slide set is built from.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.w38s.R;

import core.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Banner slides: one fragment per image, a tap opens the slide's link. */
public class SlideFactory {

    /**
     * Everything travels in the argument Bundle rather than in fields, so the system can recreate
     * the fragment with the same slide.
     */
    public static Fragment createSlide(String scaleType, SlideGroup.SlideEntry entry) {
        Bundle args = new Bundle();
        args.putString("scale_type", scaleType);
        args.putString("image", entry.imageUrl);
        args.putString("url", entry.linkUrl);
        SlideFragment fragment = new SlideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static class SlideGroup {
        /** An ImageView.ScaleType name in lower case, e.g. "center_crop" or "fit_xy". */
        public String scaleType;
        public List<SlideEntry> items = new ArrayList<>();

        public static class SlideEntry {
            public String imageUrl;
            public String linkUrl;
        }
    }

    public static class SlideFragment extends Fragment {

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.banner_slide, container, false);
            ImageView image = view.findViewById(R.id.slide_image);
            Bundle args = requireArguments();
            Session session = Session.getInstance(requireContext());

            try {
                // Example: "center_crop" becomes CENTER_CROP. A missing, null, empty or unknown
                // name makes valueOf throw IllegalArgumentException, and the slide falls back to
                // CENTER_CROP.
                image.setScaleType(ImageView.ScaleType.valueOf(args.getString("scale_type", "").toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // If the image path resolves to an empty string, nothing is loaded and the image view
            // stays empty.
            String url = session.resolveUrl(args.getString("image"));
            if (!url.isEmpty()) {
                Picasso.get().load(url).into(image);
            }

            String link = args.getString("url", "");
            // Without a link the slide gets no click listener, so tapping it does nothing.
            if (!link.isEmpty()) {
                view.setOnClickListener(v -> session.openUrl(link));
            }
            return view;
        }
    }
}
