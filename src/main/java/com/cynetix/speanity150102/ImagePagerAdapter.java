/*
 * Feeds a view pager one image page per entry in the practice fragment's url array. Each page gets
 * its position, the fragment's shared image handler, and either bytes already held in the gallery
 * array or, when that slot is null, the url to load.
 */
package com.cynetix.speanity150102;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

class ImagePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
	final PracticeFragment owner;
	
	public ImagePagerAdapter(PracticeFragment owner, android.support.v4.app.FragmentManager fm) {
	    super(fm);

	    this.owner = owner;
    }
	
	@Override
	public Fragment getItem(int pos) {
		// A new page fragment is built for each call; the state adapter keeps or destroys pages
		// itself.
		Fragment newFragment = new ImageFragment(owner.imageHandler);
        
    	Bundle args = new Bundle();
    	args.putInt("Position", pos);
    	
    	// If the image is downloaded from the network,
    	// the url string should be noted, or use the image data.
    	if (owner.galleryImages[pos] == null) {
    		args.putString("ImageUrl", owner.imageUrls[pos]);
    	} else {
    		args.putByteArray("ImageData", owner.galleryImages[pos].data);
    	}
        
        newFragment.setArguments(args);

        return newFragment;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int pos, Object object) {
        super.destroyItem(container, pos, object);
    }
	
    @Override
    public int getCount() {
        // The url array sets the page count, so the gallery array must be at least as long or
        // getItem fails on the last positions.
        return owner.imageUrls.length;
    }
}
