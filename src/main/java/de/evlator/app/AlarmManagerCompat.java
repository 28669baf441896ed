/*
 * Picks an alarm-scheduling strategy by platform level and hides the system alarm service behind
 * one interface. newInstance checks SDK_INT: from 23 on it builds the Marshmallow variant,
 * otherwise the Lollipop variant, and each takes the flag that chooses a visible alarm clock over
 * an exact alarm. Each variant looks up the alarm service once in the shared base constructor and
 * keeps it in one field. If that lookup does not yield an AlarmManager, the field stays null and
 * set and cancel silently do nothing. The three-argument set forwards to the four-argument one
 * with a null show intent.
 */
package de.evlator.app;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Compat Klasse fuer AlarmManager Verwendungen.
 */
public class AlarmManagerCompat
{
	@TargetApi( 19 )
	private static class AlarmManagerCompatKitKat
		extends AlarmManagerCompatBase
	{
		private AlarmManagerCompatKitKat( final Context context )
		{
			super( context );
		}

		@Override
		public void set( final int type, final long triggerAtMillis, final PendingIntent operation, final PendingIntent showIntent )
		{
			if ( alarmManager != null )
			{
				alarmManager.setExact( type, triggerAtMillis, operation );
			}
		}
	}
	
	@TargetApi( 21 )
	private static class AlarmManagerCompatLollipop
		extends AlarmManagerCompatBase
	{
		/**
		 * Fixed at construction; when true, set registers a user-visible alarm clock and the type
		 * argument is ignored.
		 */
		private final boolean aUseAlarmClockIfPossible;
		
		private AlarmManagerCompatLollipop( final Context context, final boolean useAlarmClockIfPossible )
		{
			super( context );
			aUseAlarmClockIfPossible = useAlarmClockIfPossible;
		}

		@Override
		public void set( final int type, final long triggerAtMillis, final PendingIntent operation, final PendingIntent showIntent )
		{
			if ( alarmManager != null )
			{
				if ( aUseAlarmClockIfPossible )
				{
					// The alarm clock info carries the trigger time and the intent shown for the
					// alarm; that intent is null when reached through the three-argument set.
					alarmManager.setAlarmClock( new AlarmManager.AlarmClockInfo( triggerAtMillis, showIntent ), operation );
				}
				else
				{
					alarmManager.setExact( type, triggerAtMillis, operation );
				}
			}
		}
	}
	
	@TargetApi( 23 )
	private static class AlarmManagerCompatMarshmallow
		extends AlarmManagerCompatBase
	{
		/**
		 * Same meaning as in the Lollipop variant: true switches set to a visible alarm clock.
		 */
		private final boolean aUseAlarmClockIfPossible;
		
		private AlarmManagerCompatMarshmallow( final Context context, final boolean useAlarmClockIfPossible )
		{
			super( context );
			aUseAlarmClockIfPossible = useAlarmClockIfPossible;
		}

		@Override
		public void set( final int type, final long triggerAtMillis, final PendingIntent operation, final PendingIntent showIntent )
		{
			if ( alarmManager != null )
			{
				if ( aUseAlarmClockIfPossible )
				{
					alarmManager.setAlarmClock( new AlarmManager.AlarmClockInfo( triggerAtMillis, showIntent ), operation );
				}
				else
				{
					// Unlike setExact in the Lollipop variant, this call lets the alarm fire while
					// the device is idle.
					alarmManager.setExactAndAllowWhileIdle( type, triggerAtMillis, operation );
				}
			}
		}
	}
	
	private static class AlarmManagerCompatBase
		implements IAlarmManagerCompat
	{
		/**
		 * Stays null when the service lookup did not return an AlarmManager, so every method
		 * checks it before use; subclasses read it directly.
		 */
		AlarmManager alarmManager;
		
		private AlarmManagerCompatBase( final Context context )
		{
			final Object am = context.getSystemService( Context.ALARM_SERVICE );
			
			if ( am instanceof AlarmManager )
			{
				alarmManager = ( AlarmManager )am;
			}
		}

		/**
		 * @see android.app.AlarmManager#set(int, long, PendingIntent)
		 */
		@Override
		public void set( final int type, final long triggerAtMillis, final PendingIntent operation )
		{
			set( type, triggerAtMillis, operation, null );
		}

		/**
		 * @param type ELAPSED_REALTIME_WAKEUP, RTC_WAKEUP, RTC oder ELAPSED_REALTIME
		 * @param triggerAtMillis Ziel Zeit
		 * @param operation Ziel, ueber PendingIntent.getService() oder PendingIntent.getBroadcast()
		 * @param showIntent Intent zur Anzeige des Weckers, wird nur bei Verwendung als AlarmClock genutzt
		 * @see android.app.AlarmManager#set(int, long, PendingIntent)
		 */
		@Override
		public void set( final int type, final long triggerAtMillis, final PendingIntent operation, final PendingIntent showIntent )
		{
			if ( alarmManager != null )
			{
				alarmManager.set( type, triggerAtMillis, operation );
			}
		}

		/* (non-Javadoc)
		 * @see de.evlator.app.AlarmManagerCompat.IAlarmManagerCompat#cancel(android.app.PendingIntent)
		 */
		@Override
		public void cancel( final PendingIntent operation )
		{
			if ( alarmManager != null )
			{
				alarmManager.cancel( operation );
			}
		}
	}
	
	public interface IAlarmManagerCompat
	{
	    /**
	     * @see android.app.AlarmManager#set(int, long, PendingIntent)
	     */
	    public void set( final int type, final long triggerAtMillis, final PendingIntent operation );

	    /**
	     * @see android.app.AlarmManager#set(int, long, PendingIntent)
	     */
	    public void set( final int type, final long triggerAtMillis, final PendingIntent operation, final PendingIntent showIntent );

	    /**
	     * @see android.app.AlarmManager#cancel(PendingIntent)
	     */
	    void cancel( final PendingIntent operation );
	}
	
	/**
	 * Not instantiable; callers obtain implementations only through the static newInstance
	 * methods.
	 */
	private AlarmManagerCompat()
	{
		// NOP
	}

	/**
	 * Erzeugt eine neue Instanz
	 * 
	 * @param context Context
	 * @return AlarmManager compat Instanz
	 */
	public static IAlarmManagerCompat newInstance( final Context context )
	{
		// Defaults to exact alarms rather than a visible alarm clock.
		return newInstance( context, false );
	}

	/**
	 * Erzeugt eine neue Instanz
	 * 
	 * @param context Context
	 * @param useAlarmClockIfPossible Falls true, wird der Alarm als sichtbarer Wecker gesetzt
	 * @return AlarmManager compat Instanz
	 */
	public static IAlarmManagerCompat newInstance( final Context context, final boolean useAlarmClockIfPossible )
	{
		// Example: on level 23 or higher the Marshmallow variant is returned; on level 22 the
		// Lollipop variant is returned.
		if ( Build.VERSION.SDK_INT >= 23 )
		{
			return new AlarmManagerCompatMarshmallow( context, useAlarmClockIfPossible );
		}

		return new AlarmManagerCompatLollipop( context, useAlarmClockIfPossible );
	}
}
