/*
 * Keeps a carousel row per portal place and schedule, and a binding row per MAC address holding
 * the index of the next banner to show. carouselCondition is the one filter for a carousel, so
 * existence checks, creation lookups, reads and removal address the same row. Bindings start at
 * index 0 and are then moved by incrementIndex or resetIndex. Both of these stamp the update time,
 * which removeBindingsOlderThan later uses to prune idle bindings.
 */
package org.cyberix.portal.database.impl.jooq;

import java.time.Duration;

import org.cyberix.portal.core.PromoBannerBinding;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.database.dao.PromoBannerBindingsDao;
import org.cyberix.portal.database.exceptions.EntityNotFoundException;
import org.cyberix.portal.database.impl.jooq.generated.tables.PromoBannerBindings;
import org.cyberix.portal.database.impl.jooq.generated.tables.PromoBannerCarousel;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PromoBannerBindingsRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.DatePart;
import org.jooq.Field;
import org.jooq.impl.DSL;

/**
 * Data access for promo banner carousels and the bindings of users (by MAC) to them.
 */
public class PromoBannerBindingsDaoImpl implements PromoBannerBindingsDao {

    private static final PromoBannerCarousel CAROUSEL = PromoBannerCarousel.PROMO_BANNER_CAROUSEL;
    private static final PromoBannerBindings BINDINGS = PromoBannerBindings.PROMO_BANNER_BINDINGS;

    private final DSLContext context;

    public PromoBannerBindingsDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    public boolean isCarouselExists(LinkKey key, @Nullable Integer scheduleId) {
        // True when any carousel row matches; createCarousel below does not run this check itself.
        return context.fetchExists(CAROUSEL, carouselCondition(key, scheduleId));
    }

    @Override
    public void createCarousel(LinkKey key, @Nullable Integer scheduleId) {
        // The schedule id may be null and is stored as given.
        context
                .insertInto(CAROUSEL, CAROUSEL.LINK_NAME, CAROUSEL.PORTAL_ID, CAROUSEL.LANG, CAROUSEL.SCHEDULE_ID)
                .values(key.getName().value(), key.getPortalId(), key.getLanguage().getTag(), scheduleId)
                .execute();
    }

    @Override
    public void removeCarousel(LinkKey key, @Nullable Integer scheduleId) {
        // The bindings go with the carousel by their foreign key.
        context.deleteFrom(CAROUSEL).where(carouselCondition(key, scheduleId)).execute();
    }

    @Override
    @Nullable
    public PromoBannerBinding getBinding(String mac, LinkKey key, @Nullable Integer scheduleId) {
        // The join lets a binding be found by its carousel's key even though the binding row holds
        // only the carousel id; only binding columns are selected and mapped into a bindings
        // record.
        return context
                .select(BINDINGS.fields())
                .from(BINDINGS)
                .join(CAROUSEL).on(CAROUSEL.ID.eq(BINDINGS.CAROUSEL_ID))
                .where(BINDINGS.MAC.eq(mac))
                .and(carouselCondition(key, scheduleId))
                .fetchOptional(record -> bindingFromRecord(record.into(BINDINGS)))
                .orElse(null);
    }

    @Override
    @NotNull
    public PromoBannerBinding createBinding(String mac, LinkKey key, @Nullable Integer scheduleId) {
        // The lookup, the insert and the read-back share one transaction.
        return context.transactionResult(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            // fetchOne gives null when no carousel matches and throws when several do.
            Integer carouselId = txContext
                    .select(CAROUSEL.ID)
                    .from(CAROUSEL)
                    .where(carouselCondition(key, scheduleId))
                    .fetchOne(CAROUSEL.ID);
            if (carouselId == null) {
                throw new EntityNotFoundException("Promo banner carousel not found for " + key + ", schedule " + scheduleId);
            }
            txContext
                    .insertInto(BINDINGS, BINDINGS.MAC, BINDINGS.NEXT_BANNER_INDEX, BINDINGS.CAROUSEL_ID)
                    .values(mac, (byte) 0, carouselId)
                    .execute();
            // The row is read back because the insert sets no update time, so the returned binding
            // carries the value the database stored.
            return bindingFromRecord(txContext
                    .selectFrom(BINDINGS)
                    .where(BINDINGS.MAC.eq(mac))
                    .and(BINDINGS.CAROUSEL_ID.eq(carouselId))
                    .fetchOne());
        });
    }

    @Override
    public void incrementIndex(String mac, int carouselId) {
        // The addition runs in SQL on the stored value, so no read comes before it; e.g. an index
        // of 3 becomes 4.
        setIndex(mac, carouselId, BINDINGS.NEXT_BANNER_INDEX.plus(1));
    }

    @Override
    public void resetIndex(String mac, int carouselId) {
        // A constant byte 0, the same start value that createBinding inserts.
        setIndex(mac, carouselId, DSL.val((byte) 0));
    }

    @Override
    public int removeBindingsOlderThan(Duration age) {
        // The age is measured by the database clock, which wrote the update times.
        return context
                .deleteFrom(BINDINGS)
                .where(BINDINGS.UPDATED.lt(DSL.timestampSub(DSL.currentTimestamp(), age.getSeconds(), DatePart.SECOND)))
                .execute();
    }

    /**
     * Both index changes also refresh UPDATED, which keeps an active binding out of
     * removeBindingsOlderThan; if no binding has this MAC and carousel id, nothing changes and no
     * error is raised.
     */
    private void setIndex(String mac, int carouselId, Field<Byte> index) {
        context
                .update(BINDINGS)
                .set(BINDINGS.NEXT_BANNER_INDEX, index)
                .set(BINDINGS.UPDATED, DSL.currentTimestamp())
                .where(BINDINGS.MAC.eq(mac))
                .and(BINDINGS.CAROUSEL_ID.eq(carouselId))
                .execute();
    }

    private static Condition carouselCondition(LinkKey key, @Nullable Integer scheduleId) {
        // The schedule id goes through DaoUtils.eqOrNull because it may be null, unlike the other
        // three parts of the key.
        return CAROUSEL.LINK_NAME.eq(key.getName().value())
                .and(CAROUSEL.PORTAL_ID.eq(key.getPortalId()))
                .and(CAROUSEL.LANG.eq(key.getLanguage().getTag()))
                .and(DaoUtils.eqOrNull(CAROUSEL.SCHEDULE_ID, scheduleId));
    }

    private static PromoBannerBinding bindingFromRecord(PromoBannerBindingsRecord record) {
        return new PromoBannerBinding(
                record.getMac(),
                record.getCarouselId(),
                record.getNextBannerIndex(),
                record.getUpdated().toInstant());
    }
}
