/*
 * Holds a lookup table from eighteen value classes to factories that wrap an instance of each
 * class in its matching $$Parcelable type. The constructor fills the table once, and get() returns
 * it to the caller of this Repository, which picks a factory by class and calls buildParcelable.
 * Every nested factory follows one pattern: buildParcelable forwards to a typed a(...) method,
 * which builds a new wrapper around the given object.
 */
package org.parceler;

import android.os.Parcelable;

import com.belrazo.binder.ui.calendar.RepeatEntity;
import com.belrazo.binder.ui.calendar.RepeatEntity$$Parcelable;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFeedVO$$Parcelable;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFileVO$$Parcelable;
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
import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import com.belrazo.binder.ui.vo.BizGroupMemberVO$$Parcelable;
import com.belrazo.binder.ui.vo.BizGroupUnitVO;
import com.belrazo.binder.ui.vo.BizGroupUnitVO$$Parcelable;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.EntityVO$$Parcelable;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.GoogleContact$$Parcelable;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.LocalContact$$Parcelable;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserBinderVO$$Parcelable;
import com.belrazo.binder.ui.vo.UserCategoryVO;
import com.belrazo.binder.ui.vo.UserCategoryVO$$Parcelable;
import com.belrazo.binder.ui.vo.UserContactVO;
import com.belrazo.binder.ui.vo.UserContactVO$$Parcelable;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO$$Parcelable;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.binder.ui.vo.UserTeamVO$$Parcelable;

import java.util.HashMap;
import java.util.Map;

public class Parceler$$Parcels implements Repository<Parcels.ParcelableFactory>{

  /**
   * Keys are exact Class objects, so a get with a subclass or proxy class of a registered type
   * returns null; entries are added only in the constructor shown here.
   */
  private final Map<Class, Parcels.ParcelableFactory> a = new HashMap<Class, Parcels.ParcelableFactory>();

  /**
   * One put per supported class; insertion order does not matter to a HashMap, and a second
   * factory for an already-listed class would silently replace the earlier one.
   */
  public Parceler$$Parcels() {
    a.put(RepeatEntity.class, new m());
    a.put(BinderPageVO.class, new f());
    a.put(LocalContact.class, new l());
    a.put(BizGroupMemberVO.class, new h());
    a.put(BinderFolderVO.class, new c());
    a.put(EntityVO.class, new j());
    a.put(BinderObjectVO.class, new e());
    a.put(UserObjectVO.class, new q());
    a.put(BinderFeedVO.class, new a());
    a.put(UserContactVO.class, new p());
    a.put(BinderMemberVO.class, new d());
    a.put(UserCategoryVO.class, new o());
    a.put(BinderTodoVO.class, new g());
    a.put(GoogleContact.class, new k());
    a.put(BizGroupUnitVO.class, new i());
    a.put(BinderFileVO.class, new b());
    a.put(UserTeamVO.class, new r());
    a.put(UserBinderVO.class, new n());
  }

  /**
   * Returns the live map, not a copy, so any change a caller makes is visible to every later
   * lookup through this instance.
   */
  @Override
  public Map<Class, Parcels.ParcelableFactory> get() {
    return a;
  }

  /**
   * Factory for BinderFeedVO, registered by the constructor; a null input is passed unchanged into
   * the wrapper constructor.
   */
  private final static class a implements Parcels.ParcelableFactory<BinderFeedVO> {

    /**
     * Typed entry point returning the concrete wrapper, so code that calls it directly keeps the
     * specific type that buildParcelable widens to Parcelable.
     */
    public BinderFeedVO$$Parcelable a(BinderFeedVO input) {
      return new BinderFeedVO$$Parcelable(input);
    }

    /**
     * Interface method the registry's users call; it adds nothing beyond forwarding to a(...).
     */
    @Override
    public Parcelable buildParcelable(BinderFeedVO input) {
      return a(input);
    }

  }

  /**
   * Factory for BinderFileVO; same forward-and-wrap shape as the BinderFeedVO factory, with no
   * checks on the input.
   */
  private final static class b implements Parcels.ParcelableFactory<BinderFileVO> {

    public BinderFileVO$$Parcelable a(BinderFileVO input) {
      return new BinderFileVO$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(BinderFileVO input) {
      return a(input);
    }

  }

  /**
   * Factory for BinderFolderVO; each call yields a fresh wrapper, so two calls with the same
   * folder give distinct Parcelable objects.
   */
  private final static class c implements Parcels.ParcelableFactory<BinderFolderVO> {

    public BinderFolderVO$$Parcelable a(BinderFolderVO input) {
      return new BinderFolderVO$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(BinderFolderVO input) {
      return a(input);
    }

  }

  /**
   * Factory for BinderMemberVO, stored under BinderMemberVO.class.
   */
  private final static class d implements Parcels.ParcelableFactory<BinderMemberVO> {

    public BinderMemberVO$$Parcelable a(BinderMemberVO input) {
      return new BinderMemberVO$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(BinderMemberVO input) {
      return a(input);
    }

  }

  /**
   * Factory for BinderObjectVO; keyed by that exact class, so objects of any other class never
   * reach it through the map.
   */
  private final static class e implements Parcels.ParcelableFactory<BinderObjectVO> {

    public BinderObjectVO$$Parcelable a(BinderObjectVO input) {
      return new BinderObjectVO$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(BinderObjectVO input) {
      return a(input);
    }

  }

  /**
   * Factory for BinderPageVO, producing BinderPageVO$$Parcelable.
   */
  private final static class f implements Parcels.ParcelableFactory<BinderPageVO> {

    public BinderPageVO$$Parcelable a(BinderPageVO input) {
      return new BinderPageVO$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(BinderPageVO input) {
      return a(input);
    }

  }

  private final static class g implements Parcels.ParcelableFactory<BinderTodoVO> {

    public BinderTodoVO$$Parcelable a(BinderTodoVO input) {
      return new BinderTodoVO$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(BinderTodoVO input) {
      return a(input);
    }

  }

  /**
   * Factory for BizGroupMemberVO, stored under that class by the constructor.
   */
  private final static class h implements Parcels.ParcelableFactory<BizGroupMemberVO> {

    public BizGroupMemberVO$$Parcelable a(BizGroupMemberVO input) {
      return new BizGroupMemberVO$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(BizGroupMemberVO input) {
      return a(input);
    }

  }

  /**
   * Factory for BizGroupUnitVO; like the others it holds no state, so the one instance in the map
   * serves all calls.
   */
  private final static class i implements Parcels.ParcelableFactory<BizGroupUnitVO> {

    public BizGroupUnitVO$$Parcelable a(BizGroupUnitVO input) {
      return new BizGroupUnitVO$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(BizGroupUnitVO input) {
      return a(input);
    }

  }

  /**
   * Factory for EntityVO, keyed by EntityVO.class.
   */
  private final static class j implements Parcels.ParcelableFactory<EntityVO> {

    public EntityVO$$Parcelable a(EntityVO input) {
      return new EntityVO$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(EntityVO input) {
      return a(input);
    }

  }

  /**
   * Factory for GoogleContact, producing GoogleContact$$Parcelable around the given contact.
   */
  private final static class k implements Parcels.ParcelableFactory<GoogleContact> {

    public GoogleContact$$Parcelable a(GoogleContact input) {
      return new GoogleContact$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(GoogleContact input) {
      return a(input);
    }

  }

  /**
   * Factory for LocalContact; kept under its own key apart from GoogleContact, since lookups match
   * on exact class.
   */
  private final static class l implements Parcels.ParcelableFactory<LocalContact> {

    public LocalContact$$Parcelable a(LocalContact input) {
      return new LocalContact$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(LocalContact input) {
      return a(input);
    }

  }

  /**
   * Factory for RepeatEntity, the only registered class outside the vo package; it is wrapped the
   * same way as the VO types.
   */
  private final static class m implements Parcels.ParcelableFactory<RepeatEntity> {

    public RepeatEntity$$Parcelable a(RepeatEntity input) {
      return new RepeatEntity$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(RepeatEntity input) {
      return a(input);
    }

  }

  /**
   * Factory for UserBinderVO.
   */
  private final static class n implements Parcels.ParcelableFactory<UserBinderVO> {

    public UserBinderVO$$Parcelable a(UserBinderVO input) {
      return new UserBinderVO$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(UserBinderVO input) {
      return a(input);
    }

  }

  /**
   * Factory for UserCategoryVO.
   */
  private final static class o implements Parcels.ParcelableFactory<UserCategoryVO> {

    public UserCategoryVO$$Parcelable a(UserCategoryVO input) {
      return new UserCategoryVO$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(UserCategoryVO input) {
      return a(input);
    }

  }

  /**
   * Factory for UserContactVO, keyed by that exact class.
   */
  private final static class p implements Parcels.ParcelableFactory<UserContactVO> {

    public UserContactVO$$Parcelable a(UserContactVO input) {
      return new UserContactVO$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(UserContactVO input) {
      return a(input);
    }

  }

  /**
   * Factory for UserObjectVO.
   */
  private final static class q implements Parcels.ParcelableFactory<UserObjectVO> {

    public UserObjectVO$$Parcelable a(UserObjectVO input) {
      return new UserObjectVO$$Parcelable(input);
    }

    @Override
    public Parcelable buildParcelable(UserObjectVO input) {
      return a(input);
    }

  }

  /**
   * Factory for UserTeamVO, the last of the eighteen factories the constructor registers.
   */
  private final static class r implements Parcels.ParcelableFactory<UserTeamVO> {

    public UserTeamVO$$Parcelable a(UserTeamVO input) {
      return new UserTeamVO$$Parcelable(input);
    }

    /**
     * Forwards to a(...); callers see the returned UserTeamVO$$Parcelable only as a Parcelable.
     */
    @Override
    public Parcelable buildParcelable(UserTeamVO input) {
      return a(input);
    }

  }

}
