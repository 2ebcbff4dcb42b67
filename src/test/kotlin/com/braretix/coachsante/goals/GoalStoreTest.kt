package com.braretix.coachsante.goals

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GoalStoreTest {
    private val db = AppDatabase.open(RuntimeEnvironment.getApplication(), demo = false)

    @After fun close() = db.close()

    @Test fun aFourthGoalIsRefused() = runBlocking {
        val store = GoalStore(db)
        assertTrue(store.add(GoalKind.STEPS_PER_DAY, 8000))
        assertTrue(store.add(GoalKind.SESSIONS_PER_WEEK, 3))
        assertTrue(store.add(GoalKind.BEDTIME_BEFORE, 23 * 60))
        assertFalse(store.add(GoalKind.SLEEP_BANK, 0))
        assertEquals(3, store.all().size)
    }

    @Test fun goalsOfAnUnknownKindAreNotOverwrittenByTheNextAdd() = runBlocking {
        val store = GoalStore(db)
        val saved = """[{"id":"goal_1","kind":"STEPS_PER_DAY","target":8000},{"id":"goal_2","kind":"SWIM_PER_WEEK","target":2}]"""
        db.kv().put(KvEntity(GoalStore.KEY, saved))
        store.add(GoalKind.SESSIONS_PER_WEEK, 3)
        store.delete("goal_1")
        assertEquals(saved, db.kv().get(GoalStore.KEY))
    }
}
