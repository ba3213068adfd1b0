package com.dranelix.LaguAndmeshMP3Offline;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
   @Override
   public final void a(f_2 builder)
   {
      // Decodes images as 32-bit ARGB, which takes more memory but keeps alpha and full color
      // depth.
      builder.g = DecodeFormat.PREFER_ARGB_8888;
   }
}
