/*
 * Carries a list of integer ids alongside a list of bitmap thumbnails.
 */
package dk.tallazo.coop.generic.data.presentation;

import android.graphics.Bitmap;

import java.util.List;

public class KampagneWithBitmaps {
  public List<Integer> ids;
  public List<Bitmap> thumbnails;
}
