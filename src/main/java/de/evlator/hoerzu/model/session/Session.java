package de.evlator.hoerzu.model.session;

import android.content.Context;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.session.AbstractSession;

import java.util.ArrayList;

/**
 * Session that, when no user channel group exists yet, seeds one from the main channel groups.
 */
public class Session extends AbstractSession {

	public Session(Context context) {
		super(context);
	}

	public EditChannelGroup getEditUserChannelGroup() {
		// Falls es keine eigene Auswahl gibt...
		int nCount = getEditUserChannelGroups().length;

		// Only without any user group is a new group built; otherwise the existing group at index
		// 1 is returned as is.
		if (nCount == 0) {
			// ... ist das die Spezialbehandlung für Live-FM Auswahl
			EditChannelGroup editorLiveFM = newEditUserChannelGroup();
			try {
				ChannelGroup[] groups = getMainChannelGroups();

				final ArrayList<Integer> channelsLiveFM = new ArrayList<>();

				// Channel ids are merged in order of first appearance, skipping duplicates and
				// null groups or empty channel arrays.
				for (int i = 0; i < groups.length; i++) {
					// the last main group is left out
					if (i == groups.length - 1) {
						continue;
					}

					ChannelGroup group = groups[i];
					if (group != null) {
						int[] _channels = group.getChannels();
						if (_channels != null && _channels.length > 0) {
							for (int channel : _channels) {
								if (!channelsLiveFM.contains(channel)) {
									channelsLiveFM.add(channel);
								}
							}
						}
					}
				}

				int[] _tmp_channels = new int[channelsLiveFM.size()];

				int index = 0;
				// Null entries are skipped, so trailing slots of the array stay 0 if the list held
				// any null.
				for (Integer id : channelsLiveFM) {
					if (id != null) {
						_tmp_channels[index++] = id;
					}
				}

				editorLiveFM.setChannels(_tmp_channels);
				// The edited group is read back through the index-based accessor rather than
				// returned directly.
				return getEditUserChannelGroup(1);
			} catch (Throwable t) {
				// Any failure still leaves the new group filled with all channels, so it is never
				// empty.
				t.printStackTrace();
				// we have to return at least something
				editorLiveFM.setChannels(getChannels());
			}
		}

		// fall back, to default implementation
		return getEditUserChannelGroup(1);
	}

	@Override
	public ChannelGroup[] getUserChannelGroups() {
		ChannelGroup[] channelGroups = super.getUserChannelGroups();
		// With no user groups the generated group is committed first, so the second read finds it.
		if (channelGroups.length == 0) {
			// We call this method and then commit the changes, to write the generated data datastore
			getEditUserChannelGroup();
			commitEditUserChannelGroups();

			channelGroups = super.getUserChannelGroups();
		}
		return channelGroups;
	}
}
