package com.ixlelix.lagubagindasoffline;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a bundled track's tags through its AssetFileDescriptor, whose region of the package file
 * is the track; the result is a MinimalTrackInfo, or null when the track has no tags.
 */
public class AssetFetchTask extends FetchTask<AssetFileDescriptor>
{
    public AssetFetchTask(FetchCallback callback)
    {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors)
    {
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null)
            return null;

        AssetFileDescriptor descriptor = descriptors[0];
        try
        {
            // Left open: the descriptor owns the file and closes it below
            FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor());
            long length = descriptor.getLength();
            return MinimalTrackInfo.read(stream.getChannel(), descriptor.getStartOffset(), length == AssetFileDescriptor.UNKNOWN_LENGTH ? -1 : length);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                descriptor.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
