package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyTodoListInteractorImpl implements MyTodoListInteractor {

    /**
     * Null until init runs, and both retrieve methods dereference it.
     */
    private UserBindersInteractor userBindersInteractor;

    /**
     * Prefers the last feed timestamp. Falls back to the inner binder's updated time when the feed
     * timestamp is zero or negative. A null binder yields 0.
     */
    private long getLastActivityTime(UserBinder binder) {
        if (binder == null) {
            return 0;
        }
        // Example: a feed timestamp of 0 falls through to the inner binder's updated time, while a
        // feed timestamp of 1200 is used as is.
        long lastActivityTime = binder.getLastFeedTimestamp();
        if (lastActivityTime <= 0) {
            lastActivityTime = binder.getInnerBinder().getUpdatedTime();
        }
        return lastActivityTime;
    }

    /**
     * Sorts binders in descending order of activity time. For times 100 and 200 it returns 1, so
     * the binder at 200 comes first. It compares values instead of subtracting them, so a large
     * long difference cannot overflow when turned into an int.
     */
    private Comparator<UserBinder> binderComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder binder1, UserBinder binder2) {
            long timestamp1 = getLastActivityTime(binder1);
            long timestamp2 = getLastActivityTime(binder2);
            if (timestamp1 < timestamp2) {
                return 1;
            } else if (timestamp1 == timestamp2) {
                return 0;
            }
            return -1;
        }
    };

    private Comparator<AbsTodo> todoComparator = new Comparator<AbsTodo>() {
        @Override
        public int compare(AbsTodo createAbsTodo, AbsTodo creationAbsTodo) {
            long timestamp1 = createAbsTodo.getCreatedTime();
            long timestamp2 = creationAbsTodo.getCreatedTime();
            if (timestamp1 < timestamp2) {
                return 1;
            } else if (timestamp1 == timestamp2) {
                return 0;
            }
            return -1;
        }
    };

    @Override
    public void init() {
        // Every call creates a new instance and replaces any earlier one.
        userBindersInteractor = new UserBindersInteractorImpl();
    }

    @Override
    public void retrieveTodoList(final Callback<List<AbsTodo>> callback) {
        userBindersInteractor.retrieveBinders(true, new Interactor.Callback<Collection<UserBinder>>() {

            @Override
            public void onCompleted(Collection<UserBinder> result) {
                // Starts empty, so a null binder collection still gives the callback an empty list
                // rather than null.
                List<AbsTodo> todoListResult = new ArrayList<AbsTodo>();
                if (result != null) {
                    // Copies the collection into a list so it can be sorted, which leaves the
                    // collection returned by retrieveBinders unchanged.
                    List<UserBinder> binderList = new ArrayList<UserBinder>(result);
                    Collections.sort(binderList, binderComparator);
                    for (UserBinder itemBinder : binderList) {
                        if (itemBinder == null || itemBinder.getStatus() == 10) {
                            continue;
                        }
                        BinderObject binder = itemBinder.getInnerBinder();
                        if (binder != null) {
                            List<AbsTodo> binderTodoListResult = new ArrayList<>();
                            List<AbsTodo> binderTodoList = binder.getMyTodoList();
                            if (binderTodoList != null && !binderTodoList.isEmpty()) {
                                for (AbsTodo loopAbsTodo : binderTodoList) {
                                    AbsTodo absTodo = loopAbsTodo;
                                    if (!absTodo.isCompleted()) {
                                        binderTodoListResult.add(absTodo);
                                    }
                                }
                                Collections.sort(binderTodoListResult, todoComparator);
                            }
                            if (!binderTodoListResult.isEmpty()) {
                                todoListResult.addAll(binderTodoListResult);
                            }
                        }
                    }
                }

                // With a null callback the list is built and then thrown away.
                if (callback != null) {
                    callback.onCompleted(todoListResult);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Passes the code and message through unchanged.
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });

    }

    @Override
    public void retrieveCreateByMeTodoList(final Callback<List<AbsTodo>> callback) {
        userBindersInteractor.retrieveBinders(true, new Interactor.Callback<Collection<UserBinder>>() {

            @Override
            public void onCompleted(Collection<UserBinder> result) {
                List<AbsTodo> todoListResult = new ArrayList<AbsTodo>();
                if (result != null) {
                    List<UserBinder> binderList = new ArrayList<UserBinder>(result);
                    Collections.sort(binderList, binderComparator);
                    for (UserBinder itemBinder : binderList) {
                        if (itemBinder == null || itemBinder.getStatus() == 10) {
                            continue;
                        }
                        BinderObject binder = itemBinder.getInnerBinder();
                        if (binder != null) {
                            List<AbsTodo> binderTodoList = binder.getCreateByMeTodoList();
                            List<AbsTodo> binderTodoListResult = new ArrayList<AbsTodo>();
                            if (binderTodoList != null && !binderTodoList.isEmpty()) {
                                for (AbsTodo absTodo : binderTodoList) {
                                    if (!absTodo.isCompleted()) {
                                        binderTodoListResult.add(absTodo);
                                    }
                                }
                                Collections.sort(binderTodoListResult, todoComparator);
                            }
                            if (!binderTodoListResult.isEmpty()) {
                                todoListResult.addAll(binderTodoListResult);
                            }
                        }
                    }
                }

                if (callback != null) {
                    callback.onCompleted(todoListResult);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }


}
