/*
 * Maps each of 23 value classes to a small factory that wraps an instance of that class in its
 * matching $$Parcelable type. The constructor fills a HashMap once, keyed by the exact Class
 * object, and get hands that same map to callers. A caller looks up a factory by an object's class
 * and calls buildParcelable with the object. Each nested factory holds no state and only forwards
 * its input to one $$Parcelable constructor, so a key and its factory's type argument must name
 * the same class for a lookup to work.
 */
package org.parceler;

import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFeedVO$$Parcelable;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFileVO$$Parcelable;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFlowVO$$Parcelable;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderFolderVO$$Parcelable;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderObjectVO$$Parcelable;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderPageVO$$Parcelable;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTodoVO$$Parcelable;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO$$Parcelable;
import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import com.belrazo.binder.ui.vo.BizGroupMemberVO$$Parcelable;
import com.belrazo.binder.ui.vo.BizGroupUnitVO;
import com.belrazo.binder.ui.vo.BizGroupUnitVO$$Parcelable;
import com.belrazo.binder.ui.vo.ChecklistTemplateVO;
import com.belrazo.binder.ui.vo.ChecklistTemplateVO$$Parcelable;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.EntityVO$$Parcelable;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.GoogleContact$$Parcelable;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.LocalContact$$Parcelable;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.RepeatEntity$$Parcelable;
import com.belrazo.binder.ui.vo.TeamMemberVO;
import com.belrazo.binder.ui.vo.TeamMemberVO$$Parcelable;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserBinderVO$$Parcelable;
import com.belrazo.binder.ui.vo.UserCategoryVO;
import com.belrazo.binder.ui.vo.UserCategoryVO$$Parcelable;
import com.belrazo.binder.ui.vo.UserContactVO;
import com.belrazo.binder.ui.vo.UserContactVO$$Parcelable;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO$$Parcelable;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.binder.ui.vo.UserRelationVO$$Parcelable;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.binder.ui.vo.UserTeamVO$$Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements Repository by exposing the class-to-factory table; every entry is in place once
 * construction finishes, and nothing here adds or removes entries later.
 */
public class Parceler$$Parcels implements Repository<Parcels.ParcelableFactory> {

    /**
     * The raw Class and ParcelableFactory types let one map hold factories for different classes,
     * so the compiler does not check that a key matches its factory; that pairing rests only on
     * the puts in the constructor. A HashMap matches keys exactly, so asking with a subclass's
     * Class returns null rather than the parent's factory.
     */
    private final Map<Class, Parcels.ParcelableFactory> factories = new HashMap<Class, Parcels.ParcelableFactory>();

    /**
     * Registers one factory per class, 23 in all; the map is a HashMap, so the order of these puts
     * has no effect on lookup, but putting the same class twice would keep only the later factory.
     */
    public Parceler$$Parcels() {
        // Example: a lookup with LocalContact.class yields this LocalContactFactory, whose
        // buildParcelable(contact) returns new LocalContact$$Parcelable(contact).
        factories.put(LocalContact.class, new LocalContactFactory());
        factories.put(ChecklistTemplateVO.class, new ChecklistTemplateVOFactory());
        factories.put(UserRelationVO.class, new UserRelationVOFactory());
        factories.put(RepeatEntity.class, new RepeatEntityFactory());
        factories.put(BinderMemberVO.class, new BinderMemberVOFactory());
        factories.put(BinderFeedVO.class, new BinderFeedVOFactory());
        factories.put(UserTeamVO.class, new UserTeamVOFactory());
        factories.put(BinderTransactionVO.class, new BinderTransactionVOFactory());
        factories.put(UserContactVO.class, new UserContactVOFactory());
        factories.put(BizGroupMemberVO.class, new BizGroupMemberVOFactory());
        factories.put(BinderFolderVO.class, new BinderFolderVOFactory());
        factories.put(BizGroupUnitVO.class, new BizGroupUnitVOFactory());
        factories.put(UserObjectVO.class, new UserObjectVOFactory());
        factories.put(EntityVO.class, new EntityVOFactory());
        factories.put(BinderFileVO.class, new BinderFileVOFactory());
        factories.put(GoogleContact.class, new GoogleContactFactory());
        factories.put(BinderTodoVO.class, new BinderTodoVOFactory());
        factories.put(BinderPageVO.class, new BinderPageVOFactory());
        factories.put(BinderObjectVO.class, new BinderObjectVOFactory());
        factories.put(BinderFlowVO.class, new BinderFlowVOFactory());
        factories.put(UserBinderVO.class, new UserBinderVOFactory());
        factories.put(TeamMemberVO.class, new TeamMemberVOFactory());
        factories.put(UserCategoryVO.class, new UserCategoryVOFactory());
    }

    /**
     * Returns the field itself rather than a copy, so a caller that changes the returned map
     * changes what every later lookup through this instance sees.
     */
    public Map<Class, Parcels.ParcelableFactory> get() {
        return factories;
    }

    /**
     * Like every factory below, a final class with no fields; the constructor creates one instance
     * per repository, and that instance is reused for each call.
     */
    private final static class LocalContactFactory implements Parcels.ParcelableFactory<LocalContact> {

        /**
         * Through the raw map this method is reached via its erased bridge, which casts the
         * argument to LocalContact, so passing an object of another class throws
         * ClassCastException before any wrapper is built.
         */
        @Override
        public LocalContact$$Parcelable buildParcelable(LocalContact input) {
            return new LocalContact$$Parcelable(input);
        }

    }

    private final static class ChecklistTemplateVOFactory implements Parcels.ParcelableFactory<ChecklistTemplateVO> {

        @Override
        public ChecklistTemplateVO$$Parcelable buildParcelable(ChecklistTemplateVO input) {
            return new ChecklistTemplateVO$$Parcelable(input);
        }

    }

    private final static class UserRelationVOFactory implements Parcels.ParcelableFactory<UserRelationVO> {

        @Override
        public UserRelationVO$$Parcelable buildParcelable(UserRelationVO input) {
            return new UserRelationVO$$Parcelable(input);
        }

    }

    /**
     * Pairs with the RepeatEntity.class key put in the constructor; the return type narrows the
     * interface's result to RepeatEntity$$Parcelable.
     */
    private final static class RepeatEntityFactory implements Parcels.ParcelableFactory<RepeatEntity> {

        @Override
        public RepeatEntity$$Parcelable buildParcelable(RepeatEntity input) {
            return new RepeatEntity$$Parcelable(input);
        }

    }

    private final static class BinderMemberVOFactory implements Parcels.ParcelableFactory<BinderMemberVO> {

        @Override
        public BinderMemberVO$$Parcelable buildParcelable(BinderMemberVO input) {
            return new BinderMemberVO$$Parcelable(input);
        }

    }

    private final static class BinderFeedVOFactory implements Parcels.ParcelableFactory<BinderFeedVO> {

        @Override
        public BinderFeedVO$$Parcelable buildParcelable(BinderFeedVO input) {
            return new BinderFeedVO$$Parcelable(input);
        }

    }

    private final static class UserTeamVOFactory implements Parcels.ParcelableFactory<UserTeamVO> {

        @Override
        public UserTeamVO$$Parcelable buildParcelable(UserTeamVO input) {
            return new UserTeamVO$$Parcelable(input);
        }

    }

    /**
     * The wrapper receives the same BinderTransactionVO reference it was given; this factory
     * neither copies nor checks it.
     */
    private final static class BinderTransactionVOFactory implements Parcels.ParcelableFactory<BinderTransactionVO> {

        @Override
        public BinderTransactionVO$$Parcelable buildParcelable(BinderTransactionVO input) {
            return new BinderTransactionVO$$Parcelable(input);
        }

    }

    private final static class UserContactVOFactory implements Parcels.ParcelableFactory<UserContactVO> {

        @Override
        public UserContactVO$$Parcelable buildParcelable(UserContactVO input) {
            return new UserContactVO$$Parcelable(input);
        }

    }

    private final static class BizGroupMemberVOFactory implements Parcels.ParcelableFactory<BizGroupMemberVO> {

        @Override
        public BizGroupMemberVO$$Parcelable buildParcelable(BizGroupMemberVO input) {
            return new BizGroupMemberVO$$Parcelable(input);
        }

    }

    /**
     * Registered under BinderFolderVO.class; its result is typed BinderFolderVO$$Parcelable, but
     * callers going through the raw map see only the interface's result type.
     */
    private final static class BinderFolderVOFactory implements Parcels.ParcelableFactory<BinderFolderVO> {

        @Override
        public BinderFolderVO$$Parcelable buildParcelable(BinderFolderVO input) {
            return new BinderFolderVO$$Parcelable(input);
        }

    }

    private final static class BizGroupUnitVOFactory implements Parcels.ParcelableFactory<BizGroupUnitVO> {

        @Override
        public BizGroupUnitVO$$Parcelable buildParcelable(BizGroupUnitVO input) {
            return new BizGroupUnitVO$$Parcelable(input);
        }

    }

    private final static class UserObjectVOFactory implements Parcels.ParcelableFactory<UserObjectVO> {

        @Override
        public UserObjectVO$$Parcelable buildParcelable(UserObjectVO input) {
            return new UserObjectVO$$Parcelable(input);
        }

    }

    /**
     * EntityVO has its own entry, so it is served by this factory directly rather than through any
     * other registered class.
     */
    private final static class EntityVOFactory implements Parcels.ParcelableFactory<EntityVO> {

        @Override
        public EntityVO$$Parcelable buildParcelable(EntityVO input) {
            return new EntityVO$$Parcelable(input);
        }

    }

    private final static class BinderFileVOFactory implements Parcels.ParcelableFactory<BinderFileVO> {

        @Override
        public BinderFileVO$$Parcelable buildParcelable(BinderFileVO input) {
            return new BinderFileVO$$Parcelable(input);
        }

    }

    /**
     * GoogleContact and LocalContact use separate keys and separate factories, and each produces
     * its own wrapper type.
     */
    private final static class GoogleContactFactory implements Parcels.ParcelableFactory<GoogleContact> {

        @Override
        public GoogleContact$$Parcelable buildParcelable(GoogleContact input) {
            return new GoogleContact$$Parcelable(input);
        }

    }

    /**
     * Holds no state, so the result depends only on the BinderTodoVO passed in.
     */
    private final static class BinderTodoVOFactory implements Parcels.ParcelableFactory<BinderTodoVO> {

        @Override
        public BinderTodoVO$$Parcelable buildParcelable(BinderTodoVO input) {
            return new BinderTodoVO$$Parcelable(input);
        }

    }

    private final static class BinderPageVOFactory implements Parcels.ParcelableFactory<BinderPageVO> {

        @Override
        public BinderPageVO$$Parcelable buildParcelable(BinderPageVO input) {
            return new BinderPageVO$$Parcelable(input);
        }

    }

    private final static class BinderObjectVOFactory implements Parcels.ParcelableFactory<BinderObjectVO> {

        @Override
        public BinderObjectVO$$Parcelable buildParcelable(BinderObjectVO input) {
            return new BinderObjectVO$$Parcelable(input);
        }

    }

    /**
     * Follows the same one-line pattern: a lookup by BinderFlowVO.class, then one
     * BinderFlowVO$$Parcelable constructor call per buildParcelable.
     */
    private final static class BinderFlowVOFactory implements Parcels.ParcelableFactory<BinderFlowVO> {

        @Override
        public BinderFlowVO$$Parcelable buildParcelable(BinderFlowVO input) {
            return new BinderFlowVO$$Parcelable(input);
        }

    }

    private final static class UserBinderVOFactory implements Parcels.ParcelableFactory<UserBinderVO> {

        @Override
        public UserBinderVO$$Parcelable buildParcelable(UserBinderVO input) {
            return new UserBinderVO$$Parcelable(input);
        }

    }

    private final static class TeamMemberVOFactory implements Parcels.ParcelableFactory<TeamMemberVO> {

        @Override
        public TeamMemberVO$$Parcelable buildParcelable(TeamMemberVO input) {
            return new TeamMemberVO$$Parcelable(input);
        }

    }

    /**
     * Last of the 23 registered factories; supporting another class takes both a nested factory
     * like this one and a matching put in the constructor.
     */
    private final static class UserCategoryVOFactory implements Parcels.ParcelableFactory<UserCategoryVO> {

        /**
         * Each call builds a new UserCategoryVO$$Parcelable, so two calls with the same object
         * give two distinct wrappers.
         */
        @Override
        public UserCategoryVO$$Parcelable buildParcelable(UserCategoryVO input) {
            return new UserCategoryVO$$Parcelable(input);
        }

    }

}
